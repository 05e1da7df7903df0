/*
 * Implements Compose's TextToolbar by storing each menu request in observable state instead of
 * opening a platform popup. Composables that read menu can draw their own toolbar at rect and call
 * the stored actions. status is derived from menu, so showMenu and hide are the only calls that
 * change it.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/** Text toolbar that only records the requested menu so the UI can draw its own. */
class FormattingToolbar : TextToolbar {
    /**
     * Because this is backed by mutableStateOf, any composable that reads it recomposes when the
     * menu is shown or hidden.
     */
    var menu by mutableStateOf<Menu?>(null)
    override val status: TextToolbarStatus
        get() = if (menu == null) TextToolbarStatus.Hidden else TextToolbarStatus.Shown

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        menu = Menu(
            rect, onCopyRequested, onPasteRequested, onCutRequested, onSelectAllRequested,
        )
    }

    override fun hide() {
        menu = null
    }

    /**
     * A null action is one the text field did not offer, so a custom menu can leave out its
     * button.
     */
    class Menu(
        val rect: Rect,
        val copy: (() -> Unit)?,
        val paste: (() -> Unit)?,
        val cut: (() -> Unit)?,
        val selectAll: (() -> Unit)?,
    )
}
