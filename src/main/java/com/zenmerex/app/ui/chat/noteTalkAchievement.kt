package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.first

/** Waits until the talk is thinking or speaking, then notes the "talk" achievement for its session. */
internal suspend fun noteTalkAchievement(talks: LiveTalks, live: LiveTalks.Live) {
    live.talk.phase.first { phase -> isBusy(phase) }
    // Sent at most once per call, because first() stops after one match.
    talks.client.noteAchievement("talk", live.sessionId)
}
