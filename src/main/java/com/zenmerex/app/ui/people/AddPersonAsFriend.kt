package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/** «Добавить в друзья» из результатов поиска: [HappierClient.addFriend] по id человека. */
internal suspend fun addPersonAsFriend(client: HappierClient, p: People.Person) {
    // Failures from addFriend reach the caller; nothing is caught here.
    client.addFriend(p.id)
}
