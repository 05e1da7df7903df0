/*
 * Wraps Talk.setFillers as a callback taking a TalkFillers mode and forwarding it unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.core.voice.TalkFillers

internal class TalkSetFillers(private val talk: Talk) : (TalkFillers) -> Unit {
    override fun invoke(mode: TalkFillers) {
        talk.setFillers(mode)
    }
}
