package com.zenmerex.app.notify

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People

import kotlinx.serialization.json.JsonObject

/**
 * What the notification's title line names:
 *  - an assistant chat -> its name from settings, not its persisted title;
 *  - a people chat -> the chat's display name for this user;
 *  - anything else -> the session's own title.
 */
fun notifyTitle(
    s: SessionInfo,
    settings: JsonObject?,
    myId: String?,
    names: Map<String, String>,
): String = when {
    // This check comes first, so a session matching both tests gets the assistant name. Renaming
    // the assistant shows up without touching the session.
    Assistants.isAssistant(s) -> Assistants.nameOf(settings, s)
    People.isChat(s) -> People.chatName(s, myId, names)
    else -> s.title
}
