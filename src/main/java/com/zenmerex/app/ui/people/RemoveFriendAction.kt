/*
 * Asks the server, through the client, to remove this person from friends by the person's id.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/** Удаляет человека из друзей. */
internal class RemoveFriendAction(
    private val client: HappierClient,
    private val person: People.Person,
) {
    suspend operator fun invoke() {
        client.removeFriend(person.id)
    }
}
