package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk

/**
 * Whether the talk is unavailable and carries a [remedy].
 */
internal fun isUnavailableWithRemedy(phase: MachineTalk.Phase, remedy: Talk.Remedy?): Boolean =
    phase == MachineTalk.Phase.Unavailable && remedy != null
