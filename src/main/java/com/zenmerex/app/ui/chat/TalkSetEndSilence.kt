/*
 * Wraps Talk.setEndSilence as an Int callback taking milliseconds, forwarded unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.Talk

internal class TalkSetEndSilence(private val talk: Talk) : (Int) -> Unit {
    override fun invoke(ms: Int) {
        talk.setEndSilence(ms)
    }
}
