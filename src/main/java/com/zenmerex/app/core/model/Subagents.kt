/*
 * Decides whether the helper-agents option fits an agent kind, is enabled in session metadata, and
 * should be shown, and holds its Russian title and subtitle texts.
 */
package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement

object Subagents {
    const val META = "homeagentSubagentsV1"
    const val ENV = "ZENMEREX_SUBAGENTS"

    fun supported(agent: AgentKind?): Boolean = agent == AgentKind.claude || agent == AgentKind.codex

    fun allowed(session: SessionInfo?): Boolean =
        session?.let { (it.metadata as JsonElement?).get(META).get("allowed") }.bool == true

    /**
     * Work chats show the option whatever the agent kind.
     */
    fun shown(agent: AgentKind?, workChat: Boolean): Boolean = workChat || supported(agent)

    const val TITLE = "Помощники"

    const val SUBTITLE = "Агент запускает помощников и других агентов с теми же правами. " +
        "Каждый тратит лимит как отдельный агент"

    /**
     * Codex gets one more sentence saying changes take effect from the chat's next launch; other
     * kinds get the same text as SUBTITLE.
     */
    fun subtitle(agent: AgentKind?): String =
        if (agent == AgentKind.codex)
            "Агент запускает помощников и других агентов с теми же правами. " +
                "Каждый тратит лимит как отдельный агент. " +
                "У Codex меняется со следующего запуска чата"
        else
            "Агент запускает помощников и других агентов с теми же правами. " +
                "Каждый тратит лимит как отдельный агент"
}
