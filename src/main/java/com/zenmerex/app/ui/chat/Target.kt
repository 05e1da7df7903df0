package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People

/**
 * A conversation target: a session, an assistant or a person. [id] defaults to the session's id.
 */
internal class Target(
    val session: SessionInfo?,
    val title: String,
    val subtitle: String,
    val assistant: Assistants.Assistant?,
    val person: People.Member? = null,
    val id: String = session!!.id,
    val location: NewRecipient? = null,
    val online: Boolean = false,
    val seenShort: String? = null,
)
