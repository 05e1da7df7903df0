/*
 * Defines the fixed set of account services an agent can use: four named entries, one subscription
 * and one API key for each of "claude" and "codex", followed by services from the neural catalog.
 * Every lookup scans entries in order, so the first match wins.
 */
package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.neural.NeuralCatalog

/**
 * Сервис аккаунтов агента: идентификатор, агент, тип (подписка или ключ),
 * заголовок группы в UI и возможность добавить запись вручную.
 */
class AccountService private constructor(
    val id: String,
    val agentId: String,
    val subscription: Boolean,
    val kindTitle: String,
    val addable: Boolean,
) {
    /**
     * Identity is the id alone, so two instances with the same id are equal even if their other
     * fields differ.
     */
    override fun equals(other: Any?) = other is AccountService && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = id

    companion object {
        val ClaudeSubscription = AccountService(
            "claude-subscription", "claude",
            subscription = true, kindTitle = "Подписка Claude", addable = true
        )
        val Anthropic = AccountService(
            "anthropic", "claude",
            false, "Ключ API Anthropic", true
        )
        val Codex = AccountService(
            "openai-codex", "codex",
            subscription = true, kindTitle = "Подписка ChatGPT", addable = true
        )
        val OpenAi = AccountService(
            "openai", "codex",
            false, "Ключ API OpenAI", true
        )

        private val NAMED = listOf(ClaudeSubscription, Anthropic, Codex, OpenAi)

        /** Все сервисы: четыре именованных выше + сервисы реестра, которых среди них нет. */
        val entries: List<AccountService> by lazy {
            // Built on first access. A catalog service whose relayId matches a named id is dropped
            // so the named entry wins; every other one gets subscription = false and addable =
            // false.
            NAMED + NeuralCatalog.accountServices
                .filter { catalog -> NAMED.none { it.id == catalog.relayId } }
                .map {
                    AccountService(
                        it.relayId, it.agentId, false, "Аккаунт ${it.title}",
                        addable = false
                    )
                }
        }

        fun of(id: String?): AccountService? = entries.firstOrNull { it.id == id }
        fun forAgent(agentId: String): List<AccountService> = entries.filter { it.agentId == agentId }
        fun subscriptionOf(agentId: String): AccountService? =
            entries.firstOrNull { it.agentId == agentId && it.subscription }
        /**
         * Catalog services are never addable, so for "claude" this returns Anthropic.
         */
        fun keyOf(agentId: String): AccountService? =
            entries.firstOrNull { it.agentId == agentId && !it.subscription && it.addable }
    }
}
