package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/**
 * Scrolls the avatar list to an offset as a jump, flagging the jump while it runs
 * and recording where it ended.
 */
internal suspend fun animateAvatarSheetScroll(
    scroll: ScrollState,
    y: Int,
    jumping: MutableState<Boolean>,
    landed: MutableState<Int>
) {
    jumping.value = true
    try {
        scroll.animateScrollTo(y)
    } finally {
        // Where the motion actually stopped, not where it was aimed.
        landed.value = scroll.value
        // This runs even on cancellation. It is cleared after landed is set, so the collector
        // compares against the new stop.
        jumping.value = false
    }
}
