package com.zenmerex.app.ui.chat

import com.zenmerex.app.ui.assistants.AssistantPage

/** Opens the chat's assistant settings at its memory page, as the assistant's profile does. */
internal class OpenMemoryAction(private val ui: ChatScreenUi) : () -> Unit {
    override fun invoke() {
        ui.assistantSettingsPage = AssistantPage.Memory
        ui.assistantSettingsOpen = true
    }
}
