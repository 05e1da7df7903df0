/*
 * Asks the client to delete the chat of the session fixed at construction.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

internal class PeopleProfileDeleteChat(
    private val client: HappierClient,
    private val sessionId: String,
) {
    suspend operator fun invoke() {
        client.deletePeopleChat(sessionId)
    }
}
