/*
 * Gets the chat session id for a friend, clears cardFor, then hands the id to onOpenChat.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun openChat(
    client: HappierClient,
    friend: People.Person,
    onOpenChat: (String) -> Unit,
    cardFor: MutableState<String?>,
) {
    val sessionId = client.peopleChat(friend)
    // Runs only after peopleChat returns, so a failed lookup leaves the card open.
    cardFor.value = null
    onOpenChat(sessionId)
}
