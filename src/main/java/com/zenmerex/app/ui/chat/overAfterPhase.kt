package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTalk

/**
 * Predicate for the phase wait: true once [LiveTalks.over] holds for [live]. The [phase] itself is
 * not looked at.
 */
internal suspend fun overAfterPhase(
    talks: LiveTalks,
    live: LiveTalks.Live,
    phase: MachineTalk.Phase,
): Boolean = talks.over(live)
