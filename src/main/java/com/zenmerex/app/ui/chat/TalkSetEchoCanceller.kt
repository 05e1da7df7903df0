/*
 * Wraps Talk.setEchoCanceller as a Boolean callback that forwards each toggle unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.Talk

internal class TalkSetEchoCanceller(private val talk: Talk) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        talk.setEchoCanceller(on)
    }
}
