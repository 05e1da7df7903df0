/*
 * Returns a mapper from each search hit to its FoundLook, reusing the same agent and assistant
 * details captured here for every hit.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.search.ChatSearch

internal fun foundLookFunction(
    agentName: String,
    assistantChat: Boolean,
    assistantName: String,
    assistantAvatar: String?,
    agent: AgentKind,
): (ChatSearch.Hit) -> FoundLook = { hit ->
    foundLook(
        agentName,
        assistantChat,
        assistantName,
        assistantAvatar,
        agent,
        hit,
    )
}
