/*
 * Turns each tap detected on the element it is attached to into one onClose call; no other gesture
 * has a handler.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer handler for [EndOverlay]'s Surface. */
class EndOverlayTapToClose(private val onClose: () -> Unit) : PointerInputEventHandler {
            override suspend fun PointerInputScope.invoke() {
                detectTapGestures(onTap = { onClose() })
            }
        }
