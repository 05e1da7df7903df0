/*
 * Asks the server, through the client, to add this person as a friend, using only the person's id.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/** Отправляет заявку в друзья. */
internal class AddFriendAction(
    private val client: HappierClient,
    private val person: People.Person,
) {
    suspend operator fun invoke() {
        client.addFriend(person.id)
    }
}
