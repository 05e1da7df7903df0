package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/**
 * Sends a friend request to [person].
 */
suspend fun addFriendRequest(client: HappierClient, person: People.Person) { client.addFriend(person.id) }
