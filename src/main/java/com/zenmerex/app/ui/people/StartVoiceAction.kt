/*
 * Binds startVoice to the chat UI, the recorder and the chat registry as a no-argument callback.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.chat.ChatRegistry

internal class StartVoiceAction(
    private val ui: PeopleChatUi,
    private val recorder: PeopleRecorder,
    private val registry: ChatRegistry,
) : () -> Unit {
    override fun invoke() = startVoice(ui, recorder, registry)
}
