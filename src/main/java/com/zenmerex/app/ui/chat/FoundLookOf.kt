package com.zenmerex.app.ui.chat

import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.people.MyAvatar
import com.zenmerex.app.ui.people.PersonAvatar

/**
 * How a hit of the search in this chat shows: the sender's name and face. Own messages are "Вы"; a
 * message forwarded in or written by a member carries its sender; the rest are the assistant's in an
 * assistant chat, else the agent's.
 */
internal fun foundLook(
    agentName: String,
    assistantChat: Boolean,
    assistantName: String?,
    assistantAvatar: String?,
    agent: AgentKind,
    hit: ChatSearch.Hit,
): FoundLook {
    val from = hit.fromName
    val name = when {
        hit.mine -> "Вы"
        from != null -> from
        assistantChat -> assistantName ?: agentName
        else -> agentName
    }
    return FoundLook(name, null) {
        when {
            hit.mine -> MyAvatar(FaceSize)
            from != null -> PersonAvatar(from, hit.fromId ?: from, FaceSize)
            assistantChat -> AssistantAvatar(name, assistantAvatar, FaceSize)
            else -> PersonAvatar(agentName, agent.id, FaceSize)
        }
    }
}

private val FaceSize = 40.dp
