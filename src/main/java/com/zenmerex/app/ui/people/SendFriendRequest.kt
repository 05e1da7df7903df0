package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/**
 * Suspends while the client's addFriend is called with the person's id.
 */
private suspend fun sendFriendRequest(client: HappierClient, p: People.Person) {
    client.addFriend(p.id)
}
