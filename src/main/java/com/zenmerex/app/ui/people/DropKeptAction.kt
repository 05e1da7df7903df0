/*
 * Binds dropKept to a dictator, a kept voice and the chat UI as a no-argument callback.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.chat.Dictator

internal class DropKeptAction(
    private val dictator: Dictator,
    private val voice: KeptVoice,
    private val ui: PeopleChatUi,
) : () -> Unit {
    override fun invoke() = dropKept(dictator, voice, ui)
}
