/*
 * Gets the chat session id for a friend and passes it straight to onChosen.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

private suspend fun openChat(
    client: HappierClient,
    friend: People.Person,
    onChosen: (String) -> Unit,
) {
    onChosen(client.peopleChat(friend))
}
