package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.sync.HappierClient

/** Looks up the friend with [personId], resolves their chat and, if found, dismisses and opens it. */
suspend fun openChatWithPerson(
    client: HappierClient,
    personId: String,
    onDismiss: () -> Unit,
    onOpenChat: (String) -> Unit,
) {
    // No matching friend or any thrown error gives null, and then neither callback runs.
    val chatId = runCatching {
        val person = client.friends().firstOrNull { it.id == personId } ?: return@runCatching null
        client.peopleChat(person)
    }.getOrNull()

    if (chatId != null) {
        onDismiss()
        onOpenChat(chatId)
    }
}
