/*
 * Adapts a floating Android ActionMode to Compose's TextToolbar. showMenu builds a callback that
 * adds the quote and Copy items only when copying is offered, and Select All only when that is
 * offered. Clicks go to the Compose callbacks, and the quote item passes the copy callback to
 * clipboard.take and hands any non-blank result to onQuote. The mode and status fields are shared
 * by showMenu, hide and onDestroyActionMode, and each of them ends with status Hidden once no mode
 * is tracked.
 */
package com.zenmerex.app.ui.chat

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/** TextToolbar: system Copy + "Спросить в чате".
 *  The quote item takes the copied selection from [clipboard] and hands it to onQuote. */
internal class QuoteTextToolbar(
    private val view: View,
    private val clipboard: RichSelectionClipboard,
    private val onQuote: (String) -> Unit,
) : TextToolbar {
    private var mode: ActionMode? = null
    override var status: TextToolbarStatus = TextToolbarStatus.Hidden
        private set
    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        // Finishes any previous menu before a new one starts, so the mode field tracks at most one
        // floating toolbar.
        mode?.finish()
        val cb = object : ActionMode.Callback2() {
            override fun onCreateActionMode(m: ActionMode, menu: Menu): Boolean {
                // The quote item relies on the copy callback to fill the clipboard, so it appears
                // only alongside Copy.
                if (onCopyRequested != null) {
                    menu.add(0, ASK, 0, "Спросить в чате")
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    menu.add(0, COPY, 1, android.R.string.copy)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
                if (onSelectAllRequested != null)
                    menu.add(0, ALL, 2, android.R.string.selectAll)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                return true
            }

            // Returning false reports the menu as unchanged, because the items are fixed when the
            // mode is created.
            override fun onPrepareActionMode(m: ActionMode, menu: Menu) = false
            override fun onActionItemClicked(m: ActionMode, item: MenuItem): Boolean {
                when (item.itemId) {
                    // A null or blank result is dropped, so onQuote only receives text with
                    // visible content.
                    ASK -> onCopyRequested?.let { copy ->
                        clipboard.take(copy)?.takeIf { it.isNotBlank() }?.let(onQuote)
                    }
                    COPY -> onCopyRequested?.invoke()
                    ALL -> onSelectAllRequested?.invoke()
                }
                // Every click closes the toolbar, including clicks on unknown ids.
                m.finish(); return true
            }

            override fun onDestroyActionMode(m: ActionMode) {
                mode = null; status = TextToolbarStatus.Hidden
            }

            override fun onGetContentRect(m: ActionMode, v: View, outRect: android.graphics.Rect) {
                // toInt truncates the float bounds, so a left edge of 10.9 becomes 10.
                outRect.set(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
            }
        }
        mode = view.startActionMode(cb, ActionMode.TYPE_FLOATING)
        // startActionMode may return null, and in that case status stays Hidden.
        status = if (mode != null) TextToolbarStatus.Shown else TextToolbarStatus.Hidden
    }

    override fun hide() {
        mode?.finish()
        // Resets the state here as well, so status is Hidden even when no mode was running.
        mode = null; status = TextToolbarStatus.Hidden
    }
    private companion object {
        const val ASK = 1
        const val COPY = 2
        const val ALL = 3
    }
}
