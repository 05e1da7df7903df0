/*
 * Gets the saved chat from the client and passes the result to the open callback.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

/** Открывает сохранённый чат. */
internal class OpenChatAction(
    private val onOpenChat: (String) -> Unit,
    private val client: HappierClient,
) {
    suspend operator fun invoke() {
        onOpenChat(client.savedChat())
    }
}
