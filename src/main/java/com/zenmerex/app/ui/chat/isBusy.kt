/*
 * True in the Thinking or Speaking phase; noteTalkAchievement waits for this.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.MachineTalk

internal suspend fun isBusy(phase: MachineTalk.Phase): Boolean =
    phase == MachineTalk.Phase.Thinking || phase == MachineTalk.Phase.Speaking
