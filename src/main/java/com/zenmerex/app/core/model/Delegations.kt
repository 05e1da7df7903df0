package com.zenmerex.app.core.model

import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Reads delegation receipts: which child sessions `chat` sub-agents spawned,
 * and which sessions the current turn talks to.
 */
object Delegations {
    const val ASSISTANT_MESSAGE_ACTION = "assistant.message.send"
    const val ASSISTANT_REPLY_ACTION = "assistant.message.reply"
    const val CHAT_INTENT = "chat"
    const val MESSAGE_ACTION = "session.message.send"
    const val SPAWN_ACTION = "session.spawn_new"

    val MESSAGE_ACTIONS: Set<String> =
        setOf(
            MESSAGE_ACTION,
            ASSISTANT_MESSAGE_ACTION,
            ASSISTANT_REPLY_ACTION,
        )

    /**
     * The spawned `chat` children, and the sessions contacted after the last
     * user message while the turn is still working.
     */
    fun read(
        items: List<ChatItem>,
        selfId: String?,
        working: Boolean,
    ): Reading {
        val spawns = mutableListOf<Spawn>()
        val contacts = mutableSetOf<String>()
        val lastUserIndex = items.indexOfLast { it is ChatItem.User }
        items.forEachIndexed { index, item ->
            val atNewestTurn = working && index > lastUserIndex
            when {
                item is ChatItem.SubAgent -> {
                    if (item.intent == CHAT_INTENT) {
                        item.childSessionId?.let {
                            spawns += Spawn(it, item.agentId, item.title, item.instructions)
                            if (atNewestTurn) contacts += it
                        }
                    }
                }

                item is ChatItem.Tool -> {
                    if (atNewestTurn) contactOf(item.name, item.input, selfId)?.let(contacts::add)
                }

                item is ChatItem.ToolGroup -> {
                    if (atNewestTurn) {
                        item.tools.forEach { child ->
                            contactOf(child.name, child.input, selfId)?.let(contacts::add)
                        }
                    }
                }
            }
        }
        return Reading(spawns, contacts)
    }

    data class Reading(
        val spawns: List<Spawn>,
        val contacts: Set<String>,
    )

    data class Spawn(
        val childId: String,
        val agentId: String?,
        val title: String?,
        val task: String?,
    )

    /**
     * The proxy tool names of the directly executed actions, keyed by the
     * action name with its dots turned into underscores.
     */
    private val DIRECT_TOOLS: Map<String, String> =
        listOf(
            SPAWN_ACTION,
            MESSAGE_ACTION,
            ASSISTANT_MESSAGE_ACTION,
            ASSISTANT_REPLY_ACTION,
            "session.wait.idle",
            "session.status.get",
            "session.activity.get",
            "session.work_state.get",
            "session.transcript.get",
            "session.history.get",
            "session.messages.recent.get",
            "session.events.get",
            "session.permission.respond",
            "session.user_action.answer",
            "session.stop",
            "session.goal.get",
            "session.goal.set",
            "session.goal.clear",
            "session.title.set",
            "session.mode.set",
        ).associateBy { it.replace('.', '_') }

    /** The typed action one proxy receipt executes: the name plus input. */
    fun actionOf(
        toolName: String,
        input: JsonElement?,
    ): Pair<String, JsonElement?>? {
        val tool = toolName.substringAfterLast("__").lowercase()
        if (tool == "action_execute") {
            val envelope =
                input["actionId"].str?.trim()?.ifEmpty { null }
                    ?: return null
            return envelope to input["input"]
        }
        return DIRECT_TOOLS[tool]?.let { it to input }
    }

    data class SpawnRequest(
        val agentId: String?,
        val title: String?,
        val task: String?,
        /** The task the spawn is started for, if any. */
        val forTask: Receipts.TaskStart? = null,
    )

    fun spawnRequest(
        toolName: String,
        input: JsonElement?,
    ): SpawnRequest? {
        val (name, payload) = actionOf(toolName, input) ?: return null
        if (name != SPAWN_ACTION) return null
        val agentId =
            payload["agentId"].str
                ?: payload["backendTarget"]["agentId"].str
                ?: payload["backendTargetKey"].str?.substringAfter("agent:", missingDelimiterValue = "")
                    ?.takeIf(String::isNotBlank)
                ?: payload["backend"].str
        val task =
            payload["initialMessage"].str
                ?: payload["prompt"].str
                ?: payload["initialPrompt"].str
        val title = payload["title"].str?.trim()?.takeIf(String::isNotBlank)
        return SpawnRequest(
            agentId,
            title,
            task?.trim()?.takeIf(String::isNotBlank),
            Receipts.TaskStart.of(payload),
        )
    }

    /**
     * The structured JSON object a session tool returns: the output itself
     * when it carries a known field, otherwise a JSON object parsed from the
     * output's text.
     */
    fun resultObject(
        output: JsonElement?,
    ): JsonObject? {
        val object0 = output.obj
        if (object0 != null &&
            (object0["type"] != null || object0["sessionId"] != null || object0["errorCode"] != null)
        ) {
            return object0
        }
        val raw = extractText(output)?.trim() ?: return null
        if (!raw.startsWith("{")) return null
        return runCatching { HJson.parseToJsonElement(raw).obj }.getOrNull()
    }

    /** The child id from a live `session_spawn_new` receipt, if present. */
    fun spawnedSessionId(
        output: JsonElement?,
    ): String? {
        val result = resultObject(output) ?: return null
        if (result["type"].str == "error" || result[""].bool == false) return null
        result["sessionId"].str?.takeIf(String::isNotBlank)?.let { return it }
        return result["session"][""].str
    }

    /**
     * The server's spawn failure as a human line; known error codes map to
     * named Russian errors.
     */
    fun spawnError(
        output: JsonElement?,
    ): String? {
        val result = resultObject(output) ?: return null
        if (result["type"].str != "error" && result[""].bool != false) return null
        val code = result["errorCode"].str
        if (code == "task_not_found") return "такой задачи нет"
        if (code == "task_closed") return "задача закрыта — её сначала переоткрывают"
        val message = result["errorMessage"].str
        if (message != null) return message
        return result["errorCode"].str ?: ""
    }

    /**
     * The session a native action talks to: a carried `sessionId` other than
     * [selfId] is the contact; spawn, picker, list and open are not contacts.
     */
    fun contactOf(
        toolName: String,
        input: JsonElement?,
        selfId: String? = null,
    ): String? {
        val (name, payload) = actionOf(toolName, input) ?: return null
        val isAction = name.startsWith("session.") || name == ASSISTANT_MESSAGE_ACTION
        if (!isAction || name in NOT_A_CONTACT) return null
        return payload["sessionId"].str
            ?.takeIf { it.isNotBlank() && it != selfId }
    }

    private val NOT_A_CONTACT: Set<String> =
        setOf(
            SPAWN_ACTION,
            "session.spawn_picker",
            "session.list",
            "session.open",
        )

    /** A human line and its detail for a tool call, or null for other tools. */
    fun describe(
        toolName: String,
        input: JsonElement?,
    ): Pair<String, String?>? {
        val tool = toolName.substringAfterLast("__").lowercase()
        when (tool) {
            "task_get" -> {
                return "Смотрит задачу" to input[""].str
            }

            "task_list" -> {
                return "Смотрит список задач" to (input["query"].str ?: input["plane"].str)
            }

            "assignment_requests" -> {
                return "Смотрит вопросы поручений" to input["sessionId"].str
            }

            "answer_assignment_request" -> {
                val answer =
                    input["answers"]
                        .arr
                        ?.firstOrNull()
                        ?.let { it["answer"].str ?: it["values"].arr?.mapNotNull { v -> v.str }?.joinToString(", ") }
                val decision =
                    when (input["decision"].str) {
                        "approve" -> "утвердить план"
                        "reject" -> ""
                        "allow" -> ""
                        "deny" -> ""
                        else -> null
                    }
                return "Отвечает в поручении" to (answer ?: decision)
            }
        }
        val (name, payload) = actionOf(toolName, input) ?: return null
        val line =
            when (name) {
                MESSAGE_ACTION ->
                    Receipts.TaskStart.of(payload)?.let { start ->
                        "Сообщение в чат по задаче" +
                            (start.shownLabel?.let { " $it" } ?: "")
                    } ?: "Сообщение в чат"

                ASSISTANT_MESSAGE_ACTION -> "Сообщение ассистенту"
                "session.wait.idle" -> "Ждёт итога чата"
                "session.messages.recent.get", "session.transcript.get", "session.history.get", "session.events.get" ->
                    "Читает переписку чата"
                "session.status.get", "session.activity.get", "session.work_state.get" -> "Смотрит, как идёт чат"
                "session.list" -> "Смотрит список чатов"
                "session.permission.respond" -> "Отвечает на запрос разрешения"
                "session.user_action.answer" -> "Отвечает на вопрос агента"
                "session.stop" -> "Останавливает чат"
                ASSISTANT_REPLY_ACTION -> "Ответ ассистенту"
                else -> return null
            }
        val detail =
            (payload["message"].str ?: payload["text"].str ?: payload["sessionId"].str)
        return line to detail
    }

    /**
     * A short label from a spawn's title: its first part, or the whole title
     * when that part is blank, cut to 24 characters.
     */
    fun shortName(title: String): String {
        val first = title.split(*charArrayOf()).first().trim().ifBlank { title.trim() }
        return first.take(24).trim()
    }

    /**
     * The Russian genitive of a bare proper name. A name it cannot decline
     * comes back unchanged.
     */
    fun genitive(name: String): String {
        val n = name.trim()
        if (!declinable(n)) return n
        val last = n.last().lowercaseChar()
        val penultimate = n.getOrNull(n.length - 2)?.lowercaseChar()
        return when (last) {
            'я' -> n.dropLast(1) + ""
            'а' -> n.dropLast(1) + if (penultimate in SIBILANT_OR_VELAR) "" else ""
            'й', 'ь' -> n.dropLast(1) + ""
            in CONSONANTS -> n + ""
            else -> n
        }
    }

    /** Lowercase Cyrillic consonants. */
    private const val CONSONANTS = "бвгджзклмнпрстфхцчшщ"
    private val SIBILANT_OR_VELAR = setOf('г', 'к', 'х', 'ж', 'ч', 'ш', 'щ')

    /** Names that [feminine] never reads as feminine. */
    private val MEN_IN_A =
        setOf(
            "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "",
            "",
        )

    /** The accusative of a bare proper name. Declinable-only, like [genitive]. */
    fun accusative(name: String): String {
        val n = name.trim()
        if (!declinable(n)) return n
        return when (n.last().lowercaseChar()) {
            'а' -> n.dropLast(1) + ""
            'я' -> n.dropLast(1) + ""
            'й', 'ь' -> n.dropLast(1) + ""
            in CONSONANTS -> n + ""
            else -> n
        }
    }

    /** The dative of a bare proper name. Declinable-only, like [genitive]. */
    fun dative(name: String): String {
        val n = name.trim()
        if (!declinable(n)) return n
        val last = n.last().lowercaseChar()
        return when (last) {
            'я', 'а' ->
                if (n.dropLast(1).lastOrNull()?.lowercaseChar() == 'и') {
                    n.dropLast(1) + ""
                } else {
                    n.dropLast(1) + ""
                }

            'й', 'ь' -> n.dropLast(1) + ""
            in CONSONANTS -> n + ""
            else -> n
        }
    }

    /** The instrumental of a bare proper name. Declinable-only, like [genitive]. */
    fun instrumental(name: String): String {
        val n = name.trim()
        if (!declinable(n)) return n
        val last = n.last().lowercaseChar()
        val penultimate = n.getOrNull(n.length - 2)?.lowercaseChar()
        return when (last) {
            'а' -> n.dropLast(1) + if (penultimate in HUSHING) "" else ""
            'я' -> n.dropLast(1) + ""
            'й', 'ь' -> n.dropLast(1) + ""
            in CONSONANTS -> n + if (last in HUSHING) "" else ""
            else -> n
        }
    }

    /** The distinct non-empty case forms of a name. */
    fun forms(name: String): List<String> {
        val base = name.trim()
        return listOf(
            base,
            accusative(base),
            dative(base),
            genitive(base),
            instrumental(base),
        ).filter(String::isNotEmpty).distinct()
    }

    /** The first non-blank part of a name if it is declinable, else the whole trimmed name. */
    fun firstName(name: String): String =
        name.trim().split(*charArrayOf())
            .firstOrNull { !it.isBlank() }
            ?.takeIf { declinable(it) }
            ?: name.trim()

    /** Whether the first name ends like a feminine name and is not in [MEN_IN_A]. */
    fun feminine(name: String): Boolean {
        val n = firstName(name).lowercase()
        return n.isNotEmpty() && (n.endsWith('а') || n.endsWith('я')) && n !in MEN_IN_A
    }

    /** Whether a name is a single Cyrillic word the inflector may decline. */
    private fun declinable(n: String): Boolean {
        if (n.isEmpty() || n.contains(' ')) return false
        return n.all { ch -> ch in 'А'..'я' || ch == 'ё' || ch == 'Ё' || ch == '-' }
    }

    private val HUSHING = setOf('ж', 'ч', 'ш', 'щ', 'ц')
}
