/*
 * Wraps Talk.setBargeIn as a Boolean callback that forwards each value unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.Talk

internal class TalkSetBargeIn(private val talk: Talk) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        talk.setBargeIn(on)
    }
}
