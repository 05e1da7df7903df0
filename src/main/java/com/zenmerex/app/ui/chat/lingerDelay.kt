package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk

/** The delay, if any, before the talk ends itself, as given by [LiveTalks.lingerOf]. */
internal suspend fun lingerDelay(phase: MachineTalk.Phase, wholeScreen: Boolean, remedy: Talk.Remedy?): Long? =
    LiveTalks.lingerOf(phase, wholeScreen, remedy)
