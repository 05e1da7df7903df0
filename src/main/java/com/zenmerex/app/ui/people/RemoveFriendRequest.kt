package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/**
 * Removes [person] from the friend list.
 */
suspend fun removeFriendRequest(client: HappierClient, person: People.Person) { client.removeFriend(person.id) }
