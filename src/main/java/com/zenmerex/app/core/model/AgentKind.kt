/*
 * Models agent types as value objects compared only by id. There are five fixed instances, and
 * further kinds are built lazily from the catalog's agents. Lookups go through entries, which of
 * searches before falling back to two hyphenated aliases.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.neural.NeuralCatalog

/**
 * Тип агента. Пять ключевых заданы явно, остальные приходят из нейрокаталога
 * и получают монограмму из названия.
 */
class AgentKind private constructor(
    val id: String,
    val title: String,
    val short: String,
) {
    /**
     * Compares through equals, so any instance whose id is codex or claude counts, not only the
     * companion objects.
     */
    val hasAccountTools: Boolean
        get() = this == Codex || this == Claude

    override fun equals(other: Any?): Boolean = other is AgentKind && other.id == id
    override fun hashCode(): Int = id.hashCode()
    override fun toString(): String = id

    companion object {
        val Codex = AgentKind("codex", "Codex", "Cx")
        val Claude = AgentKind("claude", "Claude", "Cl")
        val Gemini = AgentKind("gemini", "Gemini", "Gm")
        val Qwen = AgentKind("qwen", "Qwen Code", "Qw")
        val OpenCode = AgentKind("opencode", "OpenCode", "Oc")
        // The lower-case names that callers also write.
        @get:JvmName("codexAlias") val codex get() = Codex
        @get:JvmName("claudeAlias") val claude get() = Claude

        private val NAMED = listOf(Codex, Claude, Gemini, Qwen, OpenCode)

        /**
         * Built on first access. The five named kinds come first, catalog agents whose id matches
         * one of them are dropped, and when a catalog id repeats only its first agent is kept.
         */
        val entries: List<AgentKind> by lazy {
            NAMED + NeuralCatalog.agents
                .filter { catalogAgent -> NAMED.none { it.id == catalogAgent.id } }
                .distinctBy { it.id }
                .map { AgentKind(it.id, it.title, monogram(it.title)) }
        }

        /**
         * Находит вид агента по id. Алиасы `qwen-code` и `open-code`
         * тоже распознаются.
         */
        fun of(id: String?): AgentKind? {
            // A null id matches no entry and falls to the else branch. An entry whose own id is
            // qwen-code or open-code would be found here before the alias.
            return entries.firstOrNull { it.id == id }
                ?: when (id) {
                    "qwen-code" -> Qwen
                    "open-code" -> OpenCode
                    else -> null
                }
        }

        internal fun monogram(title: String): String {
            val words = title.split(' ', '-').filter { it.isNotBlank() }
            return when {
                // For example, "Deep-Search" gives "DS", while the single word "helper" gives
                // "He".
                words.size >= 2 -> "${words[0].first().uppercaseChar()}${words[1].first().uppercaseChar()}"
                else -> title.take(2).replaceFirstChar { it.uppercaseChar() }
            }
        }
    }
}
