/*
 * Fixes the agent and assistant display details once, so the object can go wherever a function
 * from search hit to FoundLook is expected.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.search.ChatSearch

internal class ChatFoundLook(
    private val agentName: String,
    private val assistantChat: Boolean,
    private val assistantName: String?,
    private val assistantAvatar: String?,
    private val agent: AgentKind,
) : (ChatSearch.Hit) -> FoundLook {
    override fun invoke(hit: ChatSearch.Hit) = foundLook(
        agentName, assistantChat, assistantName, assistantAvatar, agent, hit,
    )
}
