/*
 * Fetches the people directory and derives the chat id, then hands them with the rows to lastOf.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.sync.HappierClient

// Для группы к строкам добавляется служебная история чата.
internal suspend fun chatLast(
    client: HappierClient,
    info: SessionInfo,
    rows: Collection<RawMessage>,
    myId: String,
    peerId: String,
): ChatLast {
    // The directory is fetched once and reused for both the chat id lookup and lastOf.
    val directory = client.peopleDirectory(info)
    val chatId = PeopleKeys.chatIdOf(info.metadata, directory)
    // Non-group sessions pass an empty list, so no history request is made.
    return lastOf(
        rows, myId, peerId, directory, chatId,
        if (People.isGroup(info)) client.peopleServiceHistory(info) else emptyList(),
    )
}
