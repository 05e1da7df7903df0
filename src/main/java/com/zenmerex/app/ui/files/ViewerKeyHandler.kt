/*
 * Handles viewer key-down events: space runs the current page's toggle, and left/right step the
 * pager by -1/+1 through go; returning true consumes the event.
 */
package com.zenmerex.app.ui.files

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

/**
 * 空格键：调用当前页的 [ViewerPage.toggle]（播放↔暂停）；无 toggle 的页不消费。
 * 方向键在多文件时左/右切页。
 */
internal class ViewerKeyHandler(
    private val page: ViewerPage,
    private val targets: List<FileTarget>,
    private val pager: PagerState,
    private val scope: CoroutineScope,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up events pass through, so each press acts only once.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        if (keyEvent.key == Key.Spacebar) {
            // A page whose toggle is null, for example after VideoPageDisposer cleared it, leaves
            // space unconsumed.
            val toggle = page.toggle ?: return false
            toggle.invoke()
            return true
        }
        // Space is checked before this, so it still works when there are zero or one targets,
        // while the arrow keys do not.
        if (targets.size < 2) return false
        when (keyEvent.key) {
            Key.DirectionLeft -> {
                go(pager, targets, scope, -1)
                return true
            }
            Key.DirectionRight -> {
                go(pager, targets, scope, 1)
                return true
            }
        }
        // All other keys fall through unconsumed.
        return false
    }
}
