package com.zenmerex.app.ui.chat

import kotlinx.coroutines.delay

/** Ends the talk after [delayMillis] unless it is no longer current or has been expanded meanwhile. */
internal suspend fun endAfterDelay(talks: LiveTalks, live: LiveTalks.Live, delayMillis: Long?) {
    // Null returns at once, with nothing scheduled.
    val delayMs = delayMillis ?: return
    delay(delayMs)
    // Checked after waking, as the talk may have changed meanwhile.
    if (talks._current.value === live && live.expanded.value == false) live.controller.endTalk()
}
