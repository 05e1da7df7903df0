/*
 * Resets the chats panel to its usual width when the element this handler is attached to is double
 * tapped, updating both the live width state and the stored preference.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

import com.zenmerex.app.AppPrefs

internal class PanelTapHandler(private val prefs: AppPrefs, private val panelWidth: MutableState<Dp>) :
    PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps handling gestures until the pointer input is cancelled. Only
        // onDoubleTap is given, so single taps and long presses change nothing here.
        detectTapGestures(
            onDoubleTap = {
                setPanelWidth(panelWidth, PanelUsual)
                // The reset is saved too, like any chosen width.
                prefs.chatsPanelWidth = PanelUsual
            },
        )
    }
}
