/*
 * Turns a session's raw protocol rows into chat feed items and builds the display text those items
 * need. normalize reads the rows once in seq order. Its local helpers share three pieces of state:
 * the growing output list, a call-id-to-index map and each call's first start time. This lets
 * later rows, such as tool results, sub-agent events and turn ends, update earlier cards in place
 * instead of adding new ones. The text helpers split answer options, strip attachment blocks,
 * describe and categorise tool calls, and build edit diffs for those cards. present then groups
 * runs of tool cards and adds per-turn summaries, and contextOf/contextUsage read the newest
 * context-size measurement from the same rows.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.AssignmentNotices
import com.zenmerex.app.core.assistants.AssistantBrowser
import com.zenmerex.app.core.assistants.AssistantSandbox
import com.zenmerex.app.core.assistants.IdleNotices
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.games.tables.TableFriends
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.plans.PlanNotices
import com.zenmerex.app.core.pomodoro.Pomodoro
import com.zenmerex.app.core.voice.ScreenAsks
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Сырые события протокола → элементы UI.
 */
object ChatNormalizer {

    /**
     * Event data type that produces a game card. The event also needs a non-blank gameId in its
     * data, or normalize drops it without adding anything.
     */
    const val GAME_CARD_EVENT = "zenmerex-game-card"

    /** Текст ноты с кнопкой «Войти», когда агент не вошёл в аккаунт. */
    const val NOT_SIGNED_IN_TEXT = "Claude не вошёл в аккаунт на этом компьютере — нажмите «Войти»"

    /** Ключ в `meta` сообщения пользователя: время отправки, если оно положительное. */
    const val SENT_AT_META = "homeagentSentAtV1"

    // Служебные инструменты: карточку вызова для них не показываем.
    private val HIDDEN_TOOLS = setOf(
        "change_title", "mcp__happier__change_title",
        "react_to_message", "mcp__happier__react_to_message", "happier__react_to_message",
        "phone_action", "mcp__happier__phone_action", "happier__phone_action",
    )

    /**
     * Case-insensitive and anchored at both ends, so it matches only when the whole trimmed block
     * is the sign-in message. A block that merely contains the phrase inside longer text falls
     * through to the later checks.
     */
    private val NOT_SIGNED_IN = Regex("(?i)^(not logged in|invalid api key)\\s*·\\s*please run /login\\.?$")
    private val stackTrace = Regex("")

    // MARK: - Local command

    private val localCommandOutput = Regex("^\\s*<local-command-(stdout|stderr)>([\\s\\S]*?)</local-command-\\1>\\s*$")
    /**
     * Matches only when the entire text, apart from surrounding whitespace, starts with a
     * command-name tag and ends with a closing name, message or args tag. Such text becomes a
     * blank note, which the caller then drops.
     */
    private val localCommandCall = Regex("^\\s*<command-name>[\\s\\S]*</command-(name|message|args)>\\s*$")
    private val ansi = Regex("")

    // MARK: - Options

    /** Берём только последний блок вариантов. */
    private val OPTIONS_BLOCK = Regex("(?s)<options>\\s*(.*?)\\s*</options>")

    /**
     * Applied only to the inner text of the last options block. Option tags outside a closed block
     * never count as choices.
     */
    private val OPTION_ITEM = Regex("(?s)<option>(.*?)</option>")

    // MARK: - Normalize

    /**
     * Строит ленту из сырых сообщений. [turnOverAt] — ход закончен: открытые к этому времени
     * вызовы помечаются прерванными.
     */
    fun normalize(rows: List<RawMessage>, live: Boolean = false, turnOverAt: Long? = null): List<ChatItem> {
        // Sorting by seq sets the order that every shared map below relies on. A tool result is
        // matched only if its call row sorts earlier, and the turn-start and ready handling assume
        // user rows come before the ready event that closes them.
        val sorted = rows.sortedBy { it.seq }
        // Тексты, повтор которых в ответе агента пропускается.
        val userTexts = sorted.mapNotNull { row ->
            val content = row.body?.get("content")
            // Only rows whose nested data type is message contribute, and their message text is
            // trimmed. The set is used twice later: an assistant text block is dropped if its
            // trimmed text is exactly in the set, or if any entry contains its first 80
            // characters.
            if (getStr(content?.get("type")) == "" && getStr(content?.get("data")?.get("type")) == "message") {
                getStr(content?.get("data")?.get("message"))?.trim()
            } else {
                null
            }
        }.toHashSet()
        // Entries in out are only appended or replaced in place, never removed. That keeps every
        // index stored in indexByCall valid until the final folds run.
        val out = ArrayList<ChatItem>(sorted.size)
        // callId → индекс элемента в out.
        val indexByCall = HashMap<String, Int>()
        // callId → время первого вызова.
        val startedAt = HashMap<String, Long>()

        // Marks open calls as interrupted. A receipt gets its interrupted state, and an unfinished
        // tool card becomes done and interrupted. Sub-agent and plan cards are left unchanged.
        // With no argument every registered call is affected, which is what ready, cancel and
        // task_started events use.
        fun interruptOpen(before: Long? = null) {
            for ((callId, index) in indexByCall) {
                // With a cutoff, calls started after it are skipped, and a call with no recorded
                // start counts as Long.MAX_VALUE and is always skipped. Example: before = 1000
                // skips a call started at 1200 but interrupts one started at 900 or exactly at
                // 1000.
                if (before != null && (startedAt[callId] ?: Long.MAX_VALUE) > before) continue
                (out[index] as? ChatItem.Receipt)?.let {
                    out[index] = it.copy(receipt = Receipts.interrupted(it.receipt))
                }
                val tool = out[index] as? ChatItem.Tool
                // A receipt was already handled above, so the cast fails for it and for sub-agents
                // and plans. Tools that are already done are also left as they are.
                if (tool == null || tool.done) continue
                out[index] = tool.copy(done = true, interrupted = true)
            }
        }

        // Creates or replaces the card for one call id. The first branch that claims the call
        // wins: named sub-agent run, delegation spawn request, receipt, plan, then generic tool. A
        // repeated call id overwrites its earlier card at the same index rather than adding a
        // second one.
        fun addTool(callId: String, name: String, input: JsonElement?, key: String, createdAt: Long, seq: Long? = null) {
            // Hidden tools are never registered in indexByCall, so their later results are also
            // ignored by addResult.
            if (name in HIDDEN_TOOLS) return
            // Only the first sighting is stored. A re-sent call with a later createdAt still shows
            // its original start on the tool card, and interruptOpen uses that original start too.
            if (!startedAt.containsKey(callId)) startedAt[callId] = createdAt
            // For a re-sent run the card's input-derived fields are rebuilt, but status, output
            // and step count carry over. This is because sidechain events accumulate output and
            // steps on the card between sends.
            if (name == "SubAgentRun") {
                val prev = indexByCall[callId]?.let { out[it] as? ChatItem.SubAgent }
                val agent = ChatItem.SubAgent(
                    key = key,
                    callId = callId,
                    runId = getStr(input?.get("runId")),
                    agentId = getStr(input?.get("backendTarget")?.get("agentId")) ?: getStr(input?.get("backendId")),
                    intent = getStr(input?.get("intent")) ?: "delegate",
                    instructions = getStr(input?.get("instructions")),
                    status = prev?.status ?: "running",
                    output = prev?.output ?: "",
                    steps = prev?.steps ?: 0,
                )
                val index = indexByCall[callId]
                if (index != null) {
                    out[index] = agent
                    return
                }
                indexByCall[callId] = out.size
                out.add(agent)
                return
            }
            // A spawn request makes a chat sub-agent. Status, error, child session and task
            // survive a resend, and the start time keeps the earlier positive value. So a card
            // already marked started or failed is not reset to starting.
            val request = Delegations.spawnRequest(name, input)
            if (request != null) {
                val prev = indexByCall[callId]?.let { out[it] as? ChatItem.SubAgent }
                val agent = ChatItem.SubAgent(
                    key = key,
                    callId = callId,
                    runId = null,
                    agentId = request.agentId,
                    intent = "chat",
                    instructions = request.task,
                    status = prev?.status ?: "starting",
                    error = prev?.error,
                    childSessionId = prev?.childSessionId,
                    title = request.title,
                    task = prev?.task ?: request.forTask,
                    at = prev?.at?.takeIf { it > 0 } ?: createdAt,
                )
                val index = indexByCall[callId]
                if (index != null) {
                    out[index] = agent
                    return
                }
                indexByCall[callId] = out.size
                out.add(agent)
                return
            }
            // Example: if the first call produced a receipt that a result has since approved, a
            // second call with the same id keeps that approved receipt. It only refreshes the key
            // and time.
            val receipt = Receipts.call(name, input)
            if (receipt != null) {
                val index = indexByCall[callId]
                val prev = index?.let { out[it] as? ChatItem.Receipt }
                // Уже решённую квитанцию повторный вызов не сбрасывает.
                val kept = if (prev != null && prev.receipt.state != Receipts.State.Pending) prev.receipt else receipt
                val item = ChatItem.Receipt(key, callId, kept, createdAt)
                if (index != null) {
                    out[index] = item
                    return
                }
                indexByCall[callId] = out.size
                out.add(item)
                return
            }
            val steps = planFrom(name, input)
            if (steps != null) {
                val index = indexByCall[callId]
                val plan = ChatItem.Plan(key, steps)
                if (index != null) {
                    out[index] = plan
                    return
                }
                indexByCall[callId] = out.size
                out.add(plan)
                return
            }
            val (title, detail) = describeTool(name, input)
            val index = indexByCall[callId]
            val diff = editDiff(name, input)
            val category = categorize(name, input)
            // getOrNull(-1) yields null for a new call, so seq comes from this row. A re-sent call
            // keeps the seq of its first card.
            val prev = out.getOrNull(index ?: -1) as? ChatItem.Tool
            // Rebuilding a re-sent call resets output to null and done to false, so a result that
            // arrived earlier is cleared until another result comes.
            val tool = ChatItem.Tool(
                key = key,
                callId = callId,
                name = name,
                title = title,
                detail = detail,
                input = input,
                output = null,
                isError = false,
                done = false,
                diff = diff?.text,
                added = diff?.added ?: 0,
                removed = diff?.removed ?: 0,
                files = diff?.files ?: emptyList(),
                category = category,
                at = startedAt[callId] ?: createdAt,
                seq = prev?.seq ?: seq,
            )
            if (index != null) {
                out[index] = tool
                return
            }
            indexByCall[callId] = out.size
            out.add(tool)
        }

        // Adds a memory trace card, except that a Check answering an earlier Check is folded into
        // the newest earlier Check it answers, as that check's outcome. A Check with no matching
        // earlier one is appended like any other trace.
        fun addTrace(key: String, trace: MemoryTraces.Trace, createdAt: Long) {
            if (trace is MemoryTraces.Check) {
                // Ответ на проверку дописывается к последней проверке, на которую он отвечает.
                for (i in out.indices.reversed()) {
                    val item = out[i] as? ChatItem.MemoryTrace ?: continue
                    val check = item.trace as? MemoryTraces.Check ?: continue
                    if (MemoryTraces.answers(trace, check)) {
                        out[i] = item.copy(trace = check.copy(outcome = trace))
                        return
                    }
                }
            }
            out.add(ChatItem.MemoryTrace(key, trace, createdAt))
        }

        // Applies a call's result to the card registered for that call id. Results for unknown ids
        // are ignored, as are results for plan cards. Receipts, chat sub-agents, run sub-agents
        // and tool cards each read the output differently, and any other card type is left
        // untouched.
        fun addResult(callId: String, output: JsonElement?, isError: Boolean) {
            val index = indexByCall[callId] ?: return
            // The plan card is rebuilt from the call input, so the result adds nothing to it.
            if (out[index] is ChatItem.Plan) return
            val receipt = out[index] as? ChatItem.Receipt
            if (receipt != null) {
                out[index] = receipt.copy(receipt = Receipts.result(receipt.receipt, output, isError))
                return
            }
            val chat = (out[index] as? ChatItem.SubAgent)?.takeIf { it.intent == "chat" }
            if (chat != null) {
                val sessionId = Delegations.spawnedSessionId(output)
                // A session id in the output always clears the error. On an error result the
                // message is the spawn error, else the first 300 characters of the output text. If
                // neither exists it becomes an empty string, which still counts as an error and
                // sets status to failed below.
                val error = when {
                    sessionId != null -> null
                    isError -> Delegations.spawnError(output) ?: extractText(output)?.take(300) ?: ""
                    else -> Delegations.spawnError(output)
                }
                // Example: a success result without a session id and without a spawn error leaves
                // the status as it was, for instance starting. The same result with a spawn error
                // sets it to failed.
                val status = when {
                    sessionId != null -> "started"
                    error == null -> chat.status
                    else -> "failed"
                }
                val task = chat.task
                out[index] = chat.copy(
                    status = status,
                    error = error,
                    childSessionId = sessionId ?: chat.childSessionId,
                    task = task?.let { Receipts.TaskStart.answered(it, Delegations.resultObject(output)) },
                )
                return
            }
            val agent = out[index] as? ChatItem.SubAgent
            if (agent != null) {
                // An explicit status in the output wins. Otherwise the error flag chooses between
                // failed and succeeded. Summary and deliverables keep their earlier values when
                // the output omits them.
                val status = getStr(output?.get("status")) ?: if (isError) "failed" else "succeeded"
                val summary = getStr(output?.get("summary")) ?: agent.summary
                val deliverables = getArr(output?.get("deliverables"))?.mapNotNull { d ->
                    getStr(d.get("title"))?.let { it to getStr(d.get("details")) }
                } ?: agent.deliverables
                // A nested error.message wins over a plain error string. When the output has
                // neither, the error already on the card stays.
                val error = getStr(output?.get("error")?.get("message"))
                    ?: getStr(output?.get("error"))
                    ?: agent.error
                out[index] = agent.copy(status = status, summary = summary, deliverables = deliverables, error = error)
                return
            }
            val tool = out[index] as? ChatItem.Tool
            if (tool != null) {
                val text = extractText(output)
                val exitCode = getLong(output?.get("exitCode")) ?: getLong(output?.get("exit_code"))
                val status = getStr(output?.get("status"))
                // The card becomes an error if the flag is set, if status is failed, or if either
                // exit-code key is non-zero. Example: isError false with exitCode 2 still marks
                // the card as an error, while exitCode 0 keeps it clean.
                out[index] = tool.copy(
                    output = text?.let { if (it.length > 20_000) it.take(20_000) + "" else it },
                    isError = isError || status == "failed" || (exitCode != null && exitCode != 0L),
                    done = true,
                    interrupted = false,
                )
            }
        }

        // Начало текущего хода: первое сообщение пользователя после предыдущего ready.
        var turnStart: Long? = null
        // A row without a body or without a content object is skipped entirely. Rows with role
        // user are handled first and always end with continue. Every other row falls through to
        // the event and output handling below.
        for (row in sorted) {
            val body = row.body ?: continue
            val role = getStr(body["role"])
            val content = getObj(body["content"]) ?: continue
            val type = getStr(content["type"])
            val id = row.id
            if (role == "user") {
                // Only text rows without a localId are checked for local command markup. Rows sent
                // from this app carry a localId and always become normal user items.
                val local = if (type == "text" && row.localId == null) {
                    localCommandNote(id, getStr(content["text"]) ?: "")
                } else {
                    null
                }
                if (local != null) {
                    // A matching row is consumed even when its note is blank. So command
                    // invocation markup, which yields an empty note, is hidden from the feed.
                    if (local.text.isNotBlank()) out.add(local)
                    continue
                }
                val meta = body["meta"]
                // A phone action result shows nothing, but it can still open the turn, so the
                // turn's duration is measured from it.
                if (type == "text" && PhoneActions.isResult(meta)) {
                    if (turnStart == null && row.createdAt > 0) turnStart = row.createdAt
                    continue
                }
                // Meta parsing is tried in a fixed priority order: assignments, then idle, then
                // plan, then message source. At most one of them is non-null, so one row produces
                // at most one notice.
                val assignments = if (type == "text") meta?.let(AssignmentNotices::parse) else null
                val idle = if (type == "text" && assignments == null) IdleNotices.parse(meta) else null
                val plan = if (type == "text" && assignments == null && idle == null) PlanNotices.parse(meta) else null
                val source = if (type == "text" && assignments == null && idle == null && plan == null) {
                    MessageSources.parse(meta, row.localId, getStr(content["text"]) ?: "")
                } else {
                    null
                }
                when {
                    // A message source note prefers the display text from meta over the raw text
                    // as its detail. Like the other notices it opens a turn.
                    source != null -> out.add(
                        ChatItem.Note(
                            id, MessageSources.line(source, null), ChatItem.Note.Kind.Info,
                            getStr(meta?.get("displayText")) ?: getStr(content["text"]), source,
                            at = row.createdAt, opensTurn = true,
                        )
                    )
                    plan != null -> out.add(
                        ChatItem.Note(
                            id, PlanNotices.line(plan), ChatItem.Note.Kind.Info, getStr(content["text"]),
                            at = row.createdAt, opensTurn = true,
                        )
                    )
                    idle != null -> out.add(
                        ChatItem.Note(
                            id, IdleNotices.line(idle), ChatItem.Note.Kind.Info, getStr(content["text"]),
                            at = row.createdAt, opensTurn = true, group = NoteGroups.idleGroup(idle),
                        )
                    )
                    // The note gets the open-chat action only when the assignments name an owner's
                    // chat. Otherwise it is a plain info note.
                    assignments != null -> {
                        val chat = AssignmentNotices.ownersChat(assignments)
                        val line = AssignmentNotices.line(assignments)
                        out.add(
                            ChatItem.Note(
                                id, line, ChatItem.Note.Kind.Info, getStr(content["text"]),
                                at = row.createdAt,
                                action = if (chat != null) ChatItem.Note.Action.OpenChat else null,
                                target = chat, opensTurn = true,
                            )
                        )
                    }
                    // A plain user message may also carry a table invite in meta. That invite adds
                    // a game card right after the message, keyed by the row id plus a table
                    // suffix.
                    type == "text" -> {
                        out.add(userItem(row, body, content))
                        TableFriends.Invite.from(meta?.get("zenmerexTableInvite"))?.let { invite ->
                            out.add(ChatItem.GameCard("$id:table", invite.table, row.createdAt, invite))
                        }
                    }
                }
                // Only the first user row with a positive createdAt since the last ready sets
                // turnStart. Rows with createdAt 0 never start a turn.
                if (turnStart == null && row.createdAt > 0) turnStart = row.createdAt
                continue
            }

            val data = content["data"]
            // Ready ends the turn. Every open call is interrupted, and a turn mark is added if a
            // turn was started. turnStart is then cleared even when no mark was added.
            if (type == "event" && getStr(data?.get("type")) == "ready") {
                interruptOpen()
                // Example: turnStart 1000 and a ready row at 4000 give a mark spanning 1000 to
                // 4000. A ready row stamped 900 adds no mark, because it lies before the start.
                turnStart?.let { start ->
                    if (row.createdAt >= start) out.add(ChatItem.TurnMark("turn-$id", start, row.createdAt))
                }
                turnStart = null
                continue
            }
            // before records the list size before this row is dispatched, so the media step at the
            // end of the loop can find only the items this row added.
            val media = SessionMedia.parse(body["meta"])
            val before = out.size
            when (type) {
                "output" -> {
                    // continue here skips this row completely, including the media step at the end
                    // of the loop.
                    if (getBool(data?.get("isSidechain")) == true) continue
                    val message = data?.get("message")
                    when (getStr(data?.get("type"))) {
                        "user" -> for (block in getArr(message?.get("content")) ?: emptyList()) {
                            // Tool results inside a user-typed output message are matched to
                            // earlier tool_use blocks by tool_use_id. A missing id becomes an
                            // empty string, which matches no registered call unless one was stored
                            // under it.
                            if (getStr(block.get("type")) == "tool_result") {
                                addResult(
                                    getStr(block.get("tool_use_id")) ?: "",
                                    block.get("content"),
                                    getBool(block.get("is_error")) == true,
                                )
                            }
                        }
                        "assistant" -> for ((i, block) in (getArr(message?.get("content")) ?: emptyList()).withIndex()) {
                            when (getStr(block.get("type"))) {
                                "thinking" -> getStr(block.get("thinking"))?.takeIf { it.isNotBlank() }?.let {
                                    out.add(ChatItem.Reasoning(id + "", it))
                                }
                                "text" -> {
                                    // Blank blocks, and blocks whose trimmed text exactly equals a
                                    // user message, are dropped before any of the checks below.
                                    val text = getStr(block.get("text"))
                                        ?.takeIf { it.isNotBlank() && it.trim() !in userTexts }
                                    if (text != null) {
                                        val trimmed = text.trim()
                                        // Checks run in order: usage-limit wording becomes a
                                        // warning, then the sign-in message becomes a warning with
                                        // a sign-in action, and only then is the echo test
                                        // applied. Example: if a user wrote "please fix the login
                                        // page", an agent block "fix the login page" is not shown,
                                        // because its first 80 characters occur inside that user
                                        // text.
                                        when {
                                            // The limit pattern is matched against the untrimmed
                                            // text and may appear anywhere in it. So any block
                                            // that mentions a reached limit becomes a warning note
                                            // instead of agent text.
                                            Regex("(?i)(hit your (session|usage|weekly) limit|usage limit reached|limit reached)")
                                                .containsMatchIn(text) ->
                                                out.add(ChatItem.Note(id + "", "Лимит исчерпан: $trimmed", ChatItem.Note.Kind.Warning))
                                            NOT_SIGNED_IN.containsMatchIn(trimmed) ->
                                                out.add(
                                                    ChatItem.Note(
                                                        id + "login", NOT_SIGNED_IN_TEXT, ChatItem.Note.Kind.Warning,
                                                        action = ChatItem.Note.Action.SignIn,
                                                    )
                                                )
                                            // Эхо текста пользователя не показываем.
                                            userTexts.none { it.contains(trimmed.take(80)) } ->
                                                out.add(agentText("$id-block-$i", text, false, row.createdAt, row, i))
                                        }
                                    }
                                }
                                "tool_use" -> addTool(
                                    getStr(block.get("")) ?: id,
                                    getStr(block.get("name")) ?: "tool",
                                    block.get("input"),
                                    id + (getStr(block.get("")) ?: ""),
                                    row.createdAt,
                                    row.seq,
                                )
                            }
                        }
                    }
                }
                "text" -> getStr(content["text"])?.let {
                    // A bare text row becomes agent text with its row id as key. Its options are
                    // split off like those of any other agent text.
                    out.add(agentText(id, it, false, row.createdAt, row))
                }
                "event" -> when (getStr(data?.get("type"))) {
                    "provider-quota-wait" ->
                        out.add(ChatItem.Note(id, "Ожидание сброса лимита подписки", ChatItem.Note.Kind.Warning))
                    "zenmerex-memory-trace" -> MemoryTraces.parse(row)?.let { addTrace(id, it, row.createdAt) }
                    "zenmerex-pomodoro" -> Pomodoro.parse(row)?.let {
                        out.add(ChatItem.Note(id, Pomodoro.line(it), ChatItem.Note.Kind.Info, at = row.createdAt))
                    }
                    "switch" -> {
                        val text = if (getStr(data?.get("mode")) == "local") "Управление передано терминалу"
                        else "Управление с телефона"
                        out.add(ChatItem.Note(id, text, ChatItem.Note.Kind.Info))
                    }
                    "zenmerex-screen" -> ScreenAsks.parse(row)?.let {
                        out.add(ChatItem.Note(id, ScreenAsks.line(it), ChatItem.Note.Kind.Info, at = row.createdAt))
                    }
                    "limit-reached" -> {
                        // Values below 10_000_000_000 are read as seconds. Example: 5_000_000_000
                        // becomes 5_000_000_000_000 ms, while a value already in milliseconds
                        // passes through unchanged. A zero or missing endsAt leaves the reset
                        // suffix empty.
                        val reset = getLong(data?.get("endsAt"))?.takeIf { it > 0 }?.let { endsAt ->
                            // Секунды переводим в миллисекунды.
                            val ms = if (endsAt < 10_000_000_000L) endsAt * 1000 else endsAt
                            " · сброс " + SimpleDateFormat("d MMM в HH:mm", Locale("")).format(Date(ms))
                        } ?: ""
                        out.add(ChatItem.Note(id, "Достигнут лимит использования$reset", ChatItem.Note.Kind.Warning))
                    }
                    // The game card is keyed by the row id. A blank or missing gameId adds
                    // nothing.
                    GAME_CARD_EVENT -> getStr(data?.get("gameId"))?.takeIf { it.isNotBlank() }?.let {
                        out.add(ChatItem.GameCard(id, it, row.createdAt))
                    }
                    "zenmerex-phone-action" -> PhoneActions.parse(row)?.let {
                        out.add(ChatItem.PhoneAction(id, it))
                    }
                    "message" -> getStr(data?.get("message"))?.let { text ->
                        val stack = stackTrace.find(text)
                        val sandbox = AssistantSandbox.chatLine(text)
                        out.add(
                            when {
                                // The sandbox line is checked first, so it wins even when the
                                // stack pattern also matches. In the stack case the text before
                                // the match becomes the note, and the full text becomes its
                                // detail.
                                sandbox != null -> ChatItem.Note(id, sandbox, ChatItem.Note.Kind.Warning)
                                stack != null -> ChatItem.Note(
                                    id, text.substring(0, stack.range.first).trim(), ChatItem.Note.Kind.Warning, text,
                                    detailLabel = "",
                                )
                                else -> ChatItem.Note(id, text, ChatItem.Note.Kind.Info, PeerHolds.noteText(data))
                            }
                        )
                    }
                    "runtime-config-outcome" -> getStr(data?.get("message"))?.let { text ->
                        val status = getStr(data?.get("status"))
                        // A missing status counts as info. Only an explicit status other than
                        // applied turns the note into a warning.
                        val kind = if (status != null && status != "applied") ChatItem.Note.Kind.Warning
                        else ChatItem.Note.Kind.Info
                        out.add(ChatItem.Note(id, text, kind))
                    }
                    "terminal-composer-draft-blocked" -> {
                        // The note shows the fallback wording only when the event carries no
                        // message text.
                        val text = getStr(data?.get("message"))
                            ?: "В терминале есть несохранённый ввод — сообщение ждёт"
                        out.add(ChatItem.Note(id, text, ChatItem.Note.Kind.Warning))
                    }
                }
                "acp", "codex" -> {
                    val kind = getStr(data?.get("type"))
                    val sidechainId = getStr(data?.get("sidechainId"))
                    // Events tagged with a sidechain id belong to the sub-agent card registered
                    // under that id as a call id. Messages append to that card's output and tool
                    // calls raise its step count. Such events never reach the main feed, even when
                    // no matching card exists.
                    if (sidechainId != null) {
                        // События внутри под-агента копятся в его карточке.
                        val index = indexByCall[sidechainId]
                        val agent = index?.let { out[it] as? ChatItem.SubAgent }
                        if (index != null && agent != null) {
                            when (kind) {
                                "message" -> getStr(data?.get("message"))?.takeIf { it.isNotBlank() }?.let {
                                    // Example: output "A" plus message "B" becomes "A\n\nB". The
                                    // first message on an empty card is trimmed to just "B".
                                    out[index] = agent.copy(output = (agent.output + "\n\n" + it).trim())
                                }
                                "tool-call" -> out[index] = agent.copy(steps = agent.steps + 1)
                            }
                        }
                        continue
                    }
                    // A delegate output payload in meta updates the sub-agent found through its
                    // runRef callId. This runs before the kind-specific handling below, so one row
                    // can both update that card and add its own item.
                    val delegate = body["meta"]?.get("happier")
                        ?.takeIf { getStr(it.get("kind")) == "delegate_output.v1" }
                    val payload = delegate?.get("payload")
                    if (payload != null) {
                        // When the payload's call id is unknown or points at a card that is not a
                        // sub-agent, the payload is ignored.
                        val index = getStr(payload.get("runRef")?.get("callId"))?.let { indexByCall[it] }
                        val agent = index?.let { out[it] } as? ChatItem.SubAgent
                        if (index != null && agent != null) {
                            val summary = getStr(payload.get("summary")) ?: agent.summary
                            val deliverables = getArr(payload.get("deliverables"))?.mapNotNull { d ->
                                getStr(d.get("title"))?.let { it to getStr(d.get("details")) }
                            } ?: agent.deliverables
                            out[index] = agent.copy(summary = summary, deliverables = deliverables)
                        }
                    }
                    // The kind-specific handling is separate from the payload update above. A
                    // cancel or abort interrupts every open call, while task_started interrupts
                    // them without adding a note. A file-edit event is added directly as a
                    // finished Edit tool and is never registered in indexByCall, so later results
                    // cannot reach it.
                    when (kind) {
                        "turn_cancelled", "turn_aborted" -> {
                            interruptOpen()
                            out.add(ChatItem.Note(id, "Ход прерван", ChatItem.Note.Kind.Warning))
                        }
                        "tool-result", "tool-call-result" -> addResult(
                            getStr(data?.get("callId")) ?: "",
                            data?.get("output") ?: data?.get("content"),
                            getBool(data?.get("isError")) == true || getBool(data?.get("is_error")) == true,
                        )
                        "file-edit" -> out.add(
                            ChatItem.Tool(
                                id, id, "Edit", "Правка файла", getStr(data?.get("filePath")), data,
                                null, false, true, getStr(data?.get("diff")),
                            )
                        )
                        "task_started" -> interruptOpen()
                        "reasoning" -> getStr(data?.get("message"))?.takeIf { it.isNotBlank() }?.let {
                            out.add(ChatItem.Reasoning(id, it))
                        }
                        "tool-call" -> addTool(
                            getStr(data?.get("callId")) ?: id,
                            getStr(data?.get("name")) ?: "tool",
                            data?.get("input"),
                            id,
                            row.createdAt,
                            row.seq,
                        )
                        "permission-request" -> Unit
                        "context-compaction" -> if (getStr(data?.get("phase")) == "completed") {
                            out.add(ChatItem.Note(id, "Контекст сжат", ChatItem.Note.Kind.Info))
                        }
                        "turn_failed" -> {
                            // The reason comes from the structured issue first, then the error
                            // string, then the message. When none is present the note keeps the
                            // bare failure text with no colon.
                            val reason = turnIssueText(data?.get("issue"))
                                ?: getStr(data?.get("error"))
                                ?: getStr(data?.get("message"))
                            out.add(
                                ChatItem.Note(
                                    id, "Ход завершился ошибкой" + (reason?.let { ": $it" } ?: ""),
                                    ChatItem.Note.Kind.Error,
                                )
                            )
                        }
                        "message" -> getStr(data?.get("message"))
                            ?.takeIf { it.isNotBlank() || media.isNotEmpty() }
                            ?.let { text ->
                                // В живой ленте незавершённый сегмент показывается как стрим.
                                val segment = getStr(body["meta"]?.get("happierStreamSegmentV1")?.get("segmentState"))
                                // Streaming is set only in a live feed and only while the segment
                                // state exists and is not complete. A missing segment state counts
                                // as finished, so its options show immediately.
                                val streaming = live && segment != null && segment != "complete"
                                out.add(agentText(id, text, streaming, row.createdAt, row))
                            }
                        "thinking" -> getStr(data?.get("text"))?.takeIf { it.isNotBlank() }?.let {
                            out.add(ChatItem.Reasoning(id, it))
                        }
                        "terminal-output" -> {
                            // Terminal output chunks append to the tool card for the same call id.
                            // The combined output keeps only its last 20_000 characters. A chunk
                            // for an unknown call, or for a card that is not a tool, is dropped.
                            val index = indexByCall[getStr(data?.get("callId")) ?: ""]
                            val tool = index?.let { out[it] as? ChatItem.Tool }
                            if (index != null && tool != null) {
                                val chunk = getStr(data?.get("data")) ?: ""
                                out[index] = tool.copy(output = ((tool.output ?: "") + chunk).takeLast(20_000))
                            }
                        }
                    }
                }
            }
            // Медиа прикрепляются к первому тексту агента из этого сообщения или отдельной строкой.
            if (media.isNotEmpty()) {
                // Only items added by this row are searched. Media found there replaces the media
                // of the first agent text. When this row added no agent text, a separate empty
                // agent text is added to carry the media.
                val textIndex = (before until out.size).firstOrNull { out[it] is ChatItem.AgentText }
                if (textIndex == null) {
                    out.add(agentText("$id-media", "", false, row.createdAt, row).copy(media = media))
                } else {
                    out[textIndex] = (out[textIndex] as ChatItem.AgentText).copy(media = media)
                }
            }
        }
        // Calls started at or before turnOverAt count as interrupted once the turn is known to be
        // over, even without a ready event. Calls started later stay open.
        if (turnOverAt != null) interruptOpen(turnOverAt)
        // Both folds run on the finished list, rejections first and then peer turns. Any indexes
        // used above are no longer needed by then.
        return PeerTurns.fold(Rejections.fold(out))
    }

    /**
     * Returns null when the issue has no code. Known codes map to fixed wording. Any other code
     * falls back to the sanitized preview, except when that preview is blank or is the generic
     * provider error phrase, in which case the result is null.
     */
    internal fun turnIssueText(issue: JsonElement?): String? {
        val code = getStr(issue?.get("code")) ?: return null
        when (code) {
            "auth_error" ->
                return "агент не вошёл в аккаунт на компьютере (вход истёк?) — войдите заново: «Настройки → Компьютеры» → компьютер → агент"
            "rate_limit" -> return "лимит исчерпан исчерпан"
            "network_error" -> return "нет связи с сервисом агента"
            "provider_unreachable" -> return "сервис агента недоступен из вашей сети"
            "provider_unavailable" -> return "сервис агента недоступен"
            "usage_limit" -> return "лимит исчерпан исчерпан"
        }
        val preview = getStr(issue?.get("sanitizedPreview"))
        if (preview != null && preview.isNotBlank() && preview != "Provider reported an error") return preview
        return null
    }

    /**
     * Output markup becomes a note holding the inner text, trimmed, and stderr makes it a warning.
     * The backreference requires the closing tag to match the opening one, so a stdout block
     * closed with a stderr tag does not match. Command invocation markup yields a note with empty
     * text, which normalize drops. Anything else returns null, and the row becomes a normal user
     * message.
     */
    internal fun localCommandNote(key: String, text: String): ChatItem.Note? {
        val match = localCommandOutput.find(text)
        if (match != null) {
            val output = ansi.replace(match.groupValues[2], "").trim()
            val kind = if (match.groupValues[1] == "stderr") ChatItem.Note.Kind.Warning else ChatItem.Note.Kind.Info
            return ChatItem.Note(key, output, kind)
        }
        if (localCommandCall.matches(text)) return ChatItem.Note(key, "", ChatItem.Note.Kind.Info)
        return null
    }

    /**
     * Builds the user bubble from the raw row. Display text prefers the meta display text over the
     * message text with its attachment block removed. Reply, forward, sender and attachments are
     * read from the same meta object.
     */
    private fun userItem(row: RawMessage, body: JsonObject, content: JsonObject): ChatItem.User {
        val meta = body["meta"]
        val text = getStr(content["text"]) ?: ""
        val attachments = AttachmentRef.parse(meta)
        val display = getStr(meta?.get("displayText")) ?: stripAttachmentsBlock(text)
        // Example: a sent-at value of 0 or below, or a missing one, falls back to the row's
        // createdAt. A positive value replaces it.
        val sentAt = getLong(meta?.get(SENT_AT_META))?.takeIf { it > 0 } ?: row.createdAt
        return ChatItem.User(
            key = row.id,
            text = display,
            attachments = attachments,
            createdAt = sentAt,
            localId = row.localId,
            seq = row.seq,
            replyTo = Replies.parse(meta),
            forward = Forwards.parse(meta),
            scheduled = meta?.get("homeagentScheduledV1") != null,
            from = MessageSenders.parse(meta),
        )
    }

    /**
     * Used only on option texts in splitOptions, after each option has been trimmed.
     */
    private fun unescape(s: String): String = s
        .replace("", "<").replace("", ">")
        .replace("&quot;", "\"").replace("&#39;", "'")
        .replace("", "&")

    /**
     * Отделяет от текста последний блок `<options>` и возвращает его варианты; незакрытый блок
     * просто отрезается.
     */
    fun splitOptions(text: String): Pair<String, List<String>> {
        // Text without an opening tag is returned untouched with no choices, so the regex work is
        // skipped for most messages.
        if ("<options>" !in text) return Pair(text, emptyList())
        val blocks = OPTIONS_BLOCK.findAll(text).toList()
        if (blocks.isEmpty()) {
            // An opening tag with no closed block means the block is still arriving. Everything
            // from the last opening tag onward is cut off, and no choices are returned.
            val head = text.substring(0, text.lastIndexOf("<options>")).trimEnd()
            return Pair(head, emptyList())
        }
        val choices = OPTION_ITEM.findAll(blocks.last().groupValues[1])
            .map { unescape(it.groupValues[1].trim()) }
            .filter { it.isNotEmpty() }
            .toList()
        var body = text
        // Removing blocks from the end keeps the ranges of earlier blocks valid, because each
        // removal only shifts text after it. Every block is removed from the visible text, but
        // only the last one supplies choices.
        for (block in blocks.asReversed()) body = body.removeRange(block.range) // с хвоста
        // A trailing opening tag left after the closed blocks is cut as well. Example: "Pick
        // <options><option>A</option><option>B</option></options>" yields the pair "Pick" and the
        // choices A and B.
        body.lastIndexOf("<options>").takeIf { it >= 0 }?.let { body = body.substring(0, it) }
        return Pair(body.trimEnd(), choices)
    }

    /**
     * Every agent text item goes through here, so option splitting and media-reference extraction
     * always run on the visible text, never on the raw block.
     */
    private fun agentText(
        key: String,
        text: String,
        streaming: Boolean = false,
        createdAt: Long = 0,
        row: RawMessage? = null,
        blockIndex: Int = 0,
    ): ChatItem.AgentText {
        val (visible, choices) = splitOptions(text)
        return ChatItem.AgentText(
            key = key,
            text = visible,
            streaming = streaming,
            // Пока текст стримится, варианты ответа не показываем.
            options = if (streaming) emptyList() else choices,
            refs = MediaRefs.extract(visible),
            createdAt = createdAt,
            rowId = row?.id,
            seq = row?.seq,
            blockIndex = blockIndex,
        )
    }

    /** Убирает из текста служебный блок вложений. */
    fun stripAttachmentsBlock(text: String): String {
        // Both markers must be present, with the closing one after the opening one. Otherwise the
        // text is returned unchanged, untrimmed.
        val open = text.indexOf("[attachments]")
        if (open < 0) return text
        val close = text.indexOf("[/attachments]", open)
        if (close < 0) return text
        // The instruction line in front of the block is removed whether or not it directly
        // precedes the block. The head and tail are joined and trimmed. Example:
        // "hi\n[attachments]x[/attachments] ok" becomes "hi\n ok".
        val head = text.substring(0, open)
            .removeSuffix("Attachments: open and analyze these files before answering.\n")
            .replace("Attachments: open and analyze these files before answering.", "")
        val tail = text.substring(close + "[/attachments]".length)
        return (head + tail).trim()
    }

    // MARK: - Tool description

    fun describeTool(name: String, input: JsonElement?): Pair<String, String?> {
        // Returns the title and detail for a tool card. Question tools, delegations and browser
        // tools are described by their own helpers first. Only after them does a command input
        // take over the detail.
        if (QuestionSummary.isTool(name)) return QuestionSummary.describe(input)

        // command бывает строкой или массивом токенов.
        val commandInput = input?.get("command")
        // A token-array command is joined with spaces before unwrapping. Example: the tokens bash,
        // -lc and ls join to "bash -lc ls" before unwrapShell runs.
        val command = (getStr(commandInput) ?: getArr(commandInput)?.mapNotNull { getStr(it) }?.joinToString(" "))
            ?.let { ChatNormalizer.unwrapShell(it) }
        val filePath = getStr(input?.get("file_path"))
            ?: getStr(input?.get("path"))
            ?: getStr(input?.get("filePath"))
            ?: getStr(input?.get("notebook_path"))

        val lower = name.lowercase()
        Delegations.describe(name, input)?.let { return it }
        AssistantBrowser.describe(name, input)?.let { return it }
        if (command != null) return Pair("", command)

        when {
            lower == "read" || lower == "view" ->
                return Pair("Чтение файла", filePath)
            lower == "write" ->
                return Pair("Запись файла", filePath)
            // Any name containing patch counts as an edit. Without a file path, the detail lists
            // the file names from the changes map.
            lower == "edit" || lower == "multiedit" || "patch" in lower ->
                return Pair("Правка файла", filePath ?: extractPatchFiles(input))
            lower == "grep" ->
                return Pair("", getStr(input?.get("pattern")))
            lower == "glob" ->
                return Pair("Поиск файлов", getStr(input?.get("pattern")))
            lower == "webfetch" ->
                return Pair("Загрузка страницы", getStr(input?.get("url")))
            lower == "websearch" ->
                return Pair("Поиск в интернете", getStr(input?.get("query")))
            // The description wins. Otherwise the detail is the first 120 characters of the
            // prompt.
            lower == "task" || lower == "agent" -> {
                val d = getStr(input?.get("description"))
                    ?: getStr(input?.get("prompt"))?.take(120)
                return Pair("", d)
            }
            lower == "todowrite" -> {
                val todos = getArr(input?.get("todos"))
                return Pair("План задач", todos?.let { "${it.size} пунктов" })
            }
        }

        // Если инструмент сам задаёт заголовок, показываем его.
        val title = getStr(input?.get("")?.get("display")?.get("title"))
        if (title != null) {
            val detail = title.removePrefix("")
            val subtitle = getStr(input?.get("")?.get("display")?.get("subtitle"))
                ?.takeIf { it.isNotBlank() }
                ?: mcpArgs(input)
            return Pair(detail, subtitle)
        }

        if (lower.startsWith("")) {
            val detail = name
                .removePrefix("")
                .replace("__", "")
            return Pair(detail, mcpArgs(input))
        }

        if (lower == "diff") {
            val files = getArr(input?.get("files"))
            if (files != null) {
                val names = files.mapNotNull { getStr(it.get("file_path")) ?: getStr(it.get("path")) }
                return Pair("", names.joinToString(", ") { it.substringAfterLast('/') })
            }
            return Pair("", null)
        }

        // Иначе — путь, описание или сырой input.
        val detail: String? = filePath ?: getStr(input?.get("description")) ?: run {
            // The last fallback shows at most 160 characters of the input JSON. An empty or
            // non-object input gives just the tool name with no detail.
            val obj = (input as? JsonObject)?.takeIf { it.isNotEmpty() } ?: return Pair(name, null)
            obj.toString().take(160)
        }
        return Pair(name, detail)
    }

    /**
     * Builds a short argument summary. Each non-underscore key becomes a key-and-value pair capped
     * at 60 characters, and the joined string is capped at 160. Strings are shown raw and other
     * values as JSON. It returns null when nothing visible remains.
     */
    private fun mcpArgs(input: JsonElement?): String? {
        val obj = input as? JsonObject ?: return null
        val joined = obj.entries
            .filter { !it.key.startsWith("_") } // поля с «_» — служебные
            .joinToString(", ") { (k, v) ->
                val rendered = getStrAny(v) ?: v.toString()
                "$k: $rendered".take(60)
            }
        return joined.take(160).takeIf { it.isNotBlank() }
    }

    /**
     * Only the last path segment of each changed file is shown, joined by commas. An empty changes
     * map gives null.
     */
    private fun extractPatchFiles(input: JsonElement?): String? {
        val changes = getObj(input?.get("changes")) ?: return null
        return changes.keys.joinToString(", ") { it.substringAfterLast('/') }.takeIf { it.isNotBlank() }
    }

    /**
     * Порядок важен: побеждает первая подходящая категория.
     */
    fun categorize(name: String, input: JsonElement?): ChatItem.ToolCategory {
        val lower = name.lowercase()
        // Any input with a command field counts as a command, whatever the tool name. Example: a
        // tool named Edit whose input has a command field is categorised as Command, not Edit.
        if (input?.get("command") != null || lower == "bash") return ChatItem.ToolCategory.Command
        if (lower in setOf("edit", "multiedit", "write", "diff", "notebookedit") || "patch" in lower) return ChatItem.ToolCategory.Edit
        if (lower in setOf("read", "view", "")) return ChatItem.ToolCategory.Read
        if (lower in setOf("grep", "glob", "search")) return ChatItem.ToolCategory.Search
        if (lower in setOf("webfetch", "websearch") || AssistantBrowser.isTool(name)) return ChatItem.ToolCategory.Web
        if (lower == "task" || lower == "agent") return ChatItem.ToolCategory.Agent
        if (lower.startsWith("") || input?.get("") != null) return ChatItem.ToolCategory.Mcp
        return ChatItem.ToolCategory.Other
    }

    /**
     * Шаги плана из `update_plan` и `TodoWrite`; у шага в работе вместо текста берётся `activeForm`.
     */
    fun planFrom(name: String, input: JsonElement?): List<ChatItem.PlanStep>? {
        val lower = name.lowercase()
        val list = when (lower) {
            "update_plan", "updateplan" ->
                getArr(input?.get("plan")) ?: getArr(input?.get("todos"))
            "todowrite" -> getArr(input?.get("todos"))
            else -> null
        } ?: return null
        // Each step takes the first present field among content, step, title and text. Elements
        // with none of them are skipped. A missing status counts as pending.
        val steps = list.mapNotNull { element ->
            val content = getStr(element.get("content"))
                ?: getStr(element.get("step"))
                ?: getStr(element.get("title"))
                ?: getStr(element.get("text"))
                ?: return@mapNotNull null
            val status = getStr(element.get("status")) ?: "pending"
            // Example: a step with status in_progress, content "Run tests" and activeForm "Running
            // tests" is shown as "Running tests". Without an activeForm it falls back to the
            // content.
            val label = if (status == "in_progress") getStr(element.get("activeForm")) ?: content
                        else content
            ChatItem.PlanStep(label, status)
        }
        // An empty result returns null, so addTool falls back to a generic tool card.
        return steps.takeIf { it.isNotEmpty() }
    }

    // MARK: - Edit diff

    data class EditDiff(
        val text: String,
        val added: Int,
        val removed: Int,
        val files: List<String>,
    )

    /**
     * Null or empty text gives no lines, so a missing old or new side adds nothing to the diff or
     * to the counts.
     */
    private fun linesOf(s: String?): List<String> {
        if (s.isNullOrEmpty()) return emptyList()
        return s.trimEnd(*charArrayOf()).split(*charArrayOf())
    }

    /**
     * Дифф из input инструмента правки; текст ограничен по размеру.
     */
    fun editDiff(name: String, input: JsonElement?): EditDiff? {
        // A unified diff in the input always wins over the tool-specific fields. Without one, the
        // tool name chooses the format, and any other tool without a diff returns null. Counts and
        // the file list cover every section added.
        val tool = name.lowercase()
        var text = StringBuilder()
        var added = 0
        var removed = 0
        val files = mutableListOf<String>()

        // Writes one file section. The header is written only when a file is given. Every old line
        // counts as removed and every new line as added.
        fun section(file: String?, oldText: String?, newText: String?) {
            if (file != null) { files.add(file); text.append("@@ ").append(file.substringAfterLast('/')).append("") }
            linesOf(oldText).forEach { text.append('-').append(it).append('\n'); removed += 1 }
            linesOf(newText).forEach { text.append('+').append(it).append('\n'); added += 1 }
        }
        // Counts added and removed lines while skipping the +++ and --- file headers. Example:
        // "--- a\n+++ b\n-x\n+y\n+z" gives added 2 and removed 1, and the diff text is appended
        // unchanged apart from trailing whitespace.
        fun rawDiff(file: String?, diff: String) {
            if (file != null) files.add(file)
            for (line in diff.lineSequence()) {
                if (line.startsWith("+") && !line.startsWith("+++")) added += 1
                if (line.startsWith("-") && !line.startsWith("---")) removed += 1
            }
            text.append(diff.trimEnd()).append('\n')
        }

        val filePath = getStr(input?.get("file_path")) ?: getStr(input?.get("path"))
        val unifiedDiff = getStr(input?.get("unified_diff")) ?: getStr(input?.get("diff"))

        if (unifiedDiff != null) {
            rawDiff(filePath, unifiedDiff)
        } else when (tool) {
            "edit" -> section(filePath, getStr(input?.get("old_string")), getStr(input?.get("new_string")))
            "multiedit" -> getArr(input?.get("edits"))?.forEachIndexed { i, edit ->
                section(if (i == 0) filePath else null, getStr(edit.get("old_string")), getStr(edit.get("new_string")))
            }
            "write" -> section(filePath, null, getStr(input?.get("content"))?.take(200_000))
            "diff" -> getArr(input?.get("files"))?.forEach { fe ->
                val fp = getStr(fe.get("file_path")) ?: getStr(fe.get("path")); val u = getStr(fe.get("unified_diff"))
                // Each file entry uses its own unified diff when present, otherwise its old and
                // new texts.
                if (u != null) rawDiff(fp, u) else section(fp, getStr(fe.get("oldText")), getStr(fe.get("newText")))
            }
            else -> when {
                "patch" in tool -> {   // input.changes: путь → изменение
                    // Each change is tried in order: a diff string, a modify object, an add, then
                    // a delete. A change matching none of these still lists its path but adds no
                    // lines.
                    getObj(input?.get("changes"))?.forEach { (fp, c) ->
                        val u = getStr(c.get("unified_diff")) ?: getStr(c.get("diff"))
                        when {
                            u != null -> rawDiff(fp, u)
                            c.get("modify") != null -> section(fp, getStr(c.get("modify")?.get("old_content")), getStr(c.get("modify")?.get("new_content")))
                            getStr(c.get("type")) == "add" || c.get("add") != null ->
                                section(fp, null, getStr(c.get("content")) ?: getStr(c.get("add")?.get("content")))
                            getStr(c.get("type")) == "delete" || c.get("delete") != null ->
                                section(fp, getStr(c.get("content")) ?: getStr(c.get("delete")?.get("content")), null)
                            else -> files.add(fp)
                        }
                    }
                }
                else -> return null
            }
        }
        // Returns null when nothing was produced, so a tool with an empty edit input shows no
        // diff.
        if (text.isEmpty() && files.isEmpty()) return null
        // The text is capped at 300_000 characters, but the counts still reflect every line. The
        // file list is de-duplicated while keeping first-seen order.
        return EditDiff(text.toString().take(300_000), added, removed, files.distinct())
    }

    // MARK: - Tool grouping

    fun present(items: List<ChatItem>, compact: Boolean): List<ChatItem> =
        NoteGroups.join(presentTools(items, compact))

    /**
     * Walks the feed once. Consecutive tool cards are collected into a run, and edit counts per
     * file and an action count are gathered for the current turn. A turn mark closes the turn with
     * its duration. A user message closes it only when edits were recorded.
     */
    private fun presentTools(items: List<ChatItem>, compact: Boolean): List<ChatItem> {
        val out = ArrayList<ChatItem>(items.size)
        val run = ArrayList<ChatItem.Tool>()
        var editOrder = LinkedHashMap<String, Pair<Int, Int>>()
        var firstEditKey: String? = null
        var ops = 0

        fun flushRun() {
            if (run.isEmpty()) return
            // A run is grouped only in compact mode and only when it has at least two tools. A
            // single tool is always kept as it is.
            if (compact && run.size >= 2) out.add(ChatItem.ToolGroup(key = "" + run.first().key, tools = run.toList()))
            else out.addAll(run)
            run.clear()
        }
        fun flushTurn(boundary: ChatItem.TurnMark? = null) {
            val duration = boundary?.let { it.endAt - it.startAt }
            // Example: a turn mark from 1000 to 4000 with no actions gives a 3000 ms turn, below
            // 5000, so no summary is added. The same mark with one action produces a summary with
            // that duration.
            val hasPrompt = duration != null && (duration >= 5_000 || ops > 0)
            // A summary also appears when edits were recorded, even without a boundary. In that
            // case its duration, start and end are null.
            if (editOrder.isNotEmpty() && firstEditKey != null || hasPrompt) {
                out.add(ChatItem.TurnSummary(key = "sum-${boundary?.key ?: firstEditKey}",
                    files = editOrder.keys.toList(),
                    added = editOrder.values.sumOf { it.first },
                    removed = editOrder.values.sumOf { it.second },
                    durationMs = duration?.takeIf { hasPrompt },
                    actions = ops,
                    startAt = boundary?.startAt,
                    endAt = boundary?.endAt),
                )
            }
            // The turn state is cleared after every flush, whether or not a summary was added.
            editOrder = LinkedHashMap(); firstEditKey = null; ops = 0
        }

        for (item in items) {
            when (item) {
                is ChatItem.Tool -> {
                    run.add(item)
                    ops++
                    if (item.category == ChatItem.ToolCategory.Edit && !item.isError) {
                        if (firstEditKey == null) firstEditKey = item.key
                        // Only the first file of an edit gets that card's added and removed
                        // counts. Other files are recorded with their existing counts. Example:
                        // files a and b with 3 added and 1 removed give a (3,1) and b (0,0). A
                        // failed edit records nothing.
                        for ((i, f) in item.files.ifEmpty { listOfNotNull(item.detail) }.withIndex()) {
                            val cur = editOrder[f] ?: (0 to 0)
                            editOrder[f] = if (i == 0) (cur.first + item.added) to (cur.second + item.removed) else cur
                        }
                    }
                }
                is ChatItem.User -> { flushRun(); if (editOrder.isNotEmpty()) flushTurn(); out.add(item) }
                is ChatItem.TurnMark -> { flushRun(); flushTurn(item) }
                is ChatItem.SubAgent, is ChatItem.Receipt -> { flushRun(); ops++; out.add(item) }
                else -> { flushRun(); out.add(item) }
            }
        }
        // The final flush emits any trailing run and the last turn's edit summary. Without a
        // closing turn mark it carries no duration.
        flushRun(); flushTurn()
        return out
    }

    // MARK: - Context

    private fun mainChainContextTokens(c: JsonElement?): Long? {
        // Only main-chain assistant output rows count. Sidechain rows and every other row type
        // return null.
        val data = c?.get("data")
        if (getStr(c?.get("type")) != "output" ||
            getStr(data?.get("type")) != "assistant" ||
            getBool(data?.get("isSidechain")) == true
        ) return null
        val usage = data?.get("message")?.get("usage") ?: return null
        getLong(usage.get("context_used_tokens"))?.let { return it }
        // Without an explicit used-context value, the total is the sum of input, cache-read and
        // cache-creation tokens, with missing parts counted as 0. Example: 100, 2000 and 50 give
        // 2150.
        return (getLong(usage.get("input_tokens")) ?: 0L) +
            (getLong(usage.get("cache_read_input_tokens")) ?: 0L) +
            (getLong(usage.get("cache_creation_input_tokens")) ?: 0L)
    }

    /**
     * Последний замер контекста, начиная с новых сообщений; сообщения до [since] не смотрим.
     * У Claude берётся usage ответа, у остальных агентов — событие `token_count`.
     */
    fun contextOf(rows: List<RawMessage>, agent: AgentKind?, since: Long = 0): ContextMeasure? {
        // A null agent is treated as Claude.
        val claude = agent == null || agent == AgentKind.Claude
        for (row in rows.sortedByDescending { it.seq }) {
            val createdAt = row.createdAt
            // Rows are scanned newest first by seq. The scan stops with null at the first row
            // stamped before since. Rows with createdAt 0 never stop it.
            if (createdAt in 1 until since) return null
            val content = row.body?.get("content")
            val tokens = mainChainContextTokens(content)?.takeIf { it > 0 }
            if (tokens != null) {
                // The newest measurement decides. If it is of the other agent's kind, the result
                // is null instead of scanning further back.
                if (!claude) return null
                val window = getLong(content?.get("data")?.get("message")?.get("usage")?.get("context_window_tokens"))
                    ?.takeIf { it > 0 }
                return ContextMeasure(tokens, window)
            }
            val data = content?.get("data")
            if (getStr(data?.get("type")) == "token_count") {
                val used = (getLong(data?.get("used"))
                    ?: getLong(data?.get("info")?.get("last_token_usage")?.get("total_tokens")))
                    ?.takeIf { it > 0 }
                if (used != null) {
                    if (claude) return null
                    val size = (getLong(data?.get("size"))
                        ?: getLong(data?.get("info")?.get("model_context_window")))
                        ?.takeIf { it > 0 }
                    return ContextMeasure(used, size)
                }
            }
        }
        return null
    }

    fun contextUsage(rows: List<RawMessage>, contextWindow: Long?, agent: AgentKind?, since: Long = 0): Float? {
        val measure = contextOf(rows, agent, since) ?: return null
        val window = measure.window ?: contextWindow ?: return null
        // Example: 50_000 tokens in a 200_000 window give 0.25, and 250_000 tokens are clamped to
        // 1. The window reported with the measurement wins over the given contextWindow.
        return (measure.tokens.toFloat() / window).coerceIn(0f, 1f)
    }

    /**
     * Returns the command unchanged when the pattern does not match. Otherwise it takes the
     * pattern's second group and turns escaped double quotes and the quote-backslash-quote
     * single-quote idiom back into plain quotes.
     */
    fun unwrapShell(cmd: String): String {
        val inner = Regex("", RegexOption.DOT_MATCHES_ALL)
            .find(cmd.trim())?.groupValues?.get(2) ?: return cmd
        return inner.replace("\\\"", "\"").replace("'\\''", "'")
    }

}
