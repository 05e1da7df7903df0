package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/** Expands the live talk once it is unavailable with a remedy, provided it is still the current talk
 *  and [LiveTalks.away] is false. */
internal suspend fun expandWhenTalking(talks: LiveTalks, live: LiveTalks.Live) {
    combine(live.talk.phase, live.talk.remedy) { phase, remedy ->
        isUnavailableWithRemedy(phase, remedy)
    }
        .first { flag -> passThrough(flag) }
    // Checked again after the wait, since another talk may have become current; compared by
    // identity.
    if (talks._current.value === live && !talks.away()) live.expanded.value = true
}
