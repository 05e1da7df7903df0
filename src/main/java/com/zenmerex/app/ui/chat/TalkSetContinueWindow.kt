/*
 * Wraps Talk.setContinueWindow as an Int callback taking milliseconds, forwarded unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.Talk

internal class TalkSetContinueWindow(private val talk: Talk) : (Int) -> Unit {
    override fun invoke(ms: Int) {
        talk.setContinueWindow(ms)
    }
}
