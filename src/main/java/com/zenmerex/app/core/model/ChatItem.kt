/*
 * Models the entries of a session's chat feed as a sealed hierarchy of immutable data classes,
 * each carrying a string key from the shared interface. Because the interface is sealed, a `when`
 * over ChatItem can cover every variant without an else branch. Some entries nest others:
 * ToolGroup holds Tool items, NoteGroup holds Note items and Plan holds PlanSteps. Being data
 * classes, entries compare by value and are changed through copy rather than mutation.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.games.tables.TableFriends
import com.zenmerex.app.core.phone.PhoneActions
import kotlinx.serialization.json.JsonElement

/**
 * Элементы ленты чата сессии.
 */
sealed interface ChatItem {
    /**
     * Every variant overrides this as its first constructor parameter; nothing here checks that
     * keys are unique.
     */
    val key: String

    /**
     * Only key, text, attachments and createdAt are required; every other field has a default.
     */
    data class User(
        override val key: String,
        val text: String,
        val attachments: List<AttachmentRef>,
        val createdAt: Long,
        val state: String? = null,
        val localId: String? = null,
        val seq: Long? = null,
        val error: String? = null,
        val replyTo: ReplyRef? = null,
        val forward: ForwardRef? = null,
        // Запланированное сообщение
        val scheduled: Boolean = false,
        // Отправитель сообщения
        val from: SenderRef? = null,
    ) : ChatItem

    /**
     * Streaming has no default, so every caller must state whether the text is still arriving,
     * while blockIndex falls back to 0.
     */
    data class AgentText(
        override val key: String,
        val text: String,
        val streaming: Boolean,
        val options: List<String> = emptyList(),
        val refs: List<String> = emptyList(),
        val createdAt: Long = 0L,
        val rowId: String? = null,
        val seq: Long? = null,
        val blockIndex: Int = 0,
        val media: List<SessionMedia> = emptyList(),
        val rejection: Rejection? = null,
        val to: SenderRef? = null,
    ) : ChatItem

    data class Reasoning(
        override val key: String,
        val text: String,
    ) : ChatItem

    /**
     * runId, agentId and instructions are nullable but have no default, so they must be passed
     * explicitly even when null, whereas output starts as an empty string and steps as 0.
     */
    data class SubAgent(
        override val key: String,
        val callId: String,
        val runId: String?,
        val agentId: String?,
        val intent: String,
        val instructions: String?,
        val status: String,
        val output: String = "",
        val steps: Int = 0,
        val summary: String? = null,
        // Пары (файл, описание)
        val deliverables: List<Pair<String, String?>> = emptyList(),
        val error: String? = null,
        val childSessionId: String? = null,
        val title: String? = null,
        val task: Receipts.TaskStart? = null,
        val at: Long = 0L,
    ) : ChatItem

    /**
     * Not a ChatItem and has no key; it appears only as the optional rejection of an AgentText.
     */
    data class Rejection(
        val checkId: String,
        val why: String,
    )

    /**
     * isError and done are required flags, while category falls back to Other when no
     * classification is given.
     */
    data class Tool(
        override val key: String,
        val callId: String,
        val name: String,
        val title: String,
        val detail: String?,
        val input: JsonElement?,
        val output: String?,
        val isError: Boolean,
        val done: Boolean,
        val diff: String? = null,
        val added: Int = 0,
        val removed: Int = 0,
        val files: List<String> = emptyList(),
        val category: ToolCategory = ToolCategory.Other,
        val interrupted: Boolean = false,
        val at: Long = 0L,
        val seq: Long? = null,
    ) : ChatItem

    /**
     * Since Tool is itself a ChatItem, the same tool entry can be shown on its own or inside a
     * group.
     */
    data class ToolGroup(
        override val key: String,
        val tools: List<Tool>,
    ) : ChatItem

    data class TurnMark(
        override val key: String,
        val startAt: Long,
        val endAt: Long,
    ) : ChatItem

    /**
     * durationMs, startAt and endAt are independent nullable fields; this class does not compute
     * the duration from the two timestamps.
     */
    data class TurnSummary(
        override val key: String,
        val files: List<String>,
        val added: Int,
        val removed: Int,
        val durationMs: Long? = null,
        val actions: Int = 0,
        val startAt: Long? = null,
        val endAt: Long? = null,
    ) : ChatItem

    /**
     * Eight categories, with Other as the default for Tool.category.
     */
    enum class ToolCategory { Command, Edit, Read, Search, Web, Agent, Mcp, Other }

    data class Plan(
        override val key: String,
        val steps: List<PlanStep>,
    ) : ChatItem

    data class Note(
        override val key: String,
        val text: String,
        val kind: Kind,
        val detail: String? = null,
        val source: MessageSources.Source? = null,
        val detailLabel: String? = null,
        val at: Long = 0L,
        val action: Action? = null,
        val target: String? = null,
        val opensTurn: Boolean = false,
        val group: String? = null,
    ) : ChatItem {
        enum class Kind {
            Info,
            Warning,
            Error,
        }

        // Кнопка-действие под нотой с подписью
        enum class Action(val label: String) {
            SignIn("Войти"),
            OpenChat("Открыть чат"),
        }
    }

    /**
     * Unlike the notes it wraps, the group has a required title.
     */
    data class NoteGroup(
        override val key: String,
        val notes: List<Note>,
        val title: String,
    ) : ChatItem

    /**
     * Not a ChatItem; status is a free string rather than an enum.
     */
    data class PlanStep(val text: String, val status: String)

    data class Receipt(
        override val key: String,
        val callId: String,
        val receipt: Receipts.Receipt,
        val at: Long = 0L,
    ) : ChatItem

    data class PhoneAction(
        override val key: String,
        val request: PhoneActions.Request,
    ) : ChatItem

    data class MemoryTrace(
        override val key: String,
        val trace: MemoryTraces.Trace,
        val at: Long = 0L,
    ) : ChatItem

    /**
     * invite is optional, so a card can refer to a game alone by its gameId.
     */
    data class GameCard(
        override val key: String,
        val gameId: String,
        val at: Long = 0L,
        val invite: TableFriends.Invite? = null,
    ) : ChatItem
}
