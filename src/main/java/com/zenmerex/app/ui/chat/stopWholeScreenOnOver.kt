package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.first

/**
 * Waits until the talk is over, then stops the whole-screen view if there is one. Failures while
 * stopping are ignored.
 */
internal suspend fun stopWholeScreenOnOver(talks: LiveTalks, live: LiveTalks.Live) {
    // Suspends until one emitted phase finds the talk over, then stops collecting.
    live.talk.phase.first { phase -> overAfterPhase(talks, live, phase) }
    runCatching { talks.wholeScreen?.stop() }
}
