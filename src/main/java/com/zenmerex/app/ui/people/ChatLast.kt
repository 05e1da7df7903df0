package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleGroups

/**
 * The latest message of a conversation together with the read watermark
 * ([readUpTo]), the time it was seen ([seenAt], null when unknown) and the
 * optional service the conversation belongs to.
 */
class ChatLast(
    val message: People.Message?,
    val readUpTo: Long,
    val seenAt: Long?,
    val service: PeopleGroups.Service? = null
)
