/*
 * Tracks an assistant's tool calls to memory, task and PLANE_SERVER tools as Receipt records, then
 * renders them as Russian status text. call() classifies a tool name and its arguments into a
 * Pending receipt, or returns null for untracked tools. result() reads the tool's answer and moves
 * the receipt to Done, Failed or Unclear, and interrupted() marks a still-pending one as
 * Interrupted. headline, status, facts, doubt and why then build display strings from the settled
 * receipt. TaskStart is a separate path: it parses a taskId argument and merges in the answer's
 * task object.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.core.tasks.TaskResolution
import com.zenmerex.app.core.tasks.TaskStatus
import com.zenmerex.app.core.text.ruPlural
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Stateless holder of lookup tables and functions; every step returns a new Receipt via copy
 * rather than changing one.
 */
object Receipts {
    /**
     * One display row taken from a read answer; atMs stays 0 when the answer gave no time, and
     * what is an optional qualifier shown beside the text.
     */
    data class Found(val text: String, val atMs: Long = 0, val what: String? = null)

    /**
     * Task details carried by a task receipt; taskCall fills what the request said, and result
     * overwrites them with the answer's values, keeping the requested ones as fallback.
     */
    data class TaskFacts(
        val id: String? = null,
        val label: String? = null,
        val to: String? = null,
        val fields: List<String> = emptyList(),
        val note: String? = null,
        val resolution: String? = null,
        val evidence: List<String> = emptyList(),
        val plane: String? = null,
        val doneWhen: String? = null,
    )

    /**
     * A task reference named in call arguments; id, label, linked and warning stay null until
     * answered merges an answer into it.
     */
    data class TaskStart(
        val ref: String,
        val id: String? = null,
        val label: String? = null,
        val linked: Boolean? = null,
        val warning: String? = null,
    ) {
        /**
         * Prefers the label confirmed by the answer, and otherwise tries to derive one from the
         * raw ref.
         */
        val shownLabel: String?
            get() = label ?: TaskItem.parseLabel(ref)?.let { TaskItem.label(it) }

        companion object {
            /**
             * Yields a TaskStart only for a taskId that is non-empty after trimming; a missing or
             * whitespace-only id gives null.
             */
            fun of(args: JsonElement?): TaskStart? {
                val ref = args.get("taskId").str?.trim()
                return if (ref.isNullOrEmpty()) null else TaskStart(ref)
            }

            /**
             * Without a zenmerexTask object in the answer, s comes back unchanged. Example:
             * {"linked":false,"id":"x","warning":"w"} gives id x, linked false and warning w, with
             * label untouched.
             */
            fun answered(s: TaskStart, answer: JsonObject?): TaskStart {
                val fact = answer?.get("zenmerexTask").obj ?: return s
                // Only an explicit false takes this branch; a missing or true linked value is
                // treated as linked and picks up the answer's "task" as label.
                if (fact["linked"].bool == false) {
                    val id = fact["id"].str
                    return s.copy(id = id ?: s.id, linked = false, warning = fact["warning"].str)
                }
                val id = fact["id"].str
                return s.copy(id = id ?: s.id, label = fact["task"].str ?: s.label, linked = true)
            }

        }
    }

    /**
     * asked is the record kind the assistant requested and kept is the kind the answer reports as
     * stored; result fills kept, state, id and the other answer-side fields.
     */
    data class Receipt(
        val kind: Kind,
        val subject: String?,
        val asked: String? = null,
        val state: State = State.Pending,
        val kept: String? = null,
        val id: String? = null,
        val saidBy: String? = null,
        val note: String? = null,
        val version: Long? = null,
        val error: String? = null,
        val project: String? = null,
        val found: List<Found> = emptyList(),
        val count: Int? = null,
        val more: Boolean = false,
        val task: TaskFacts? = null,
    ) {
        /**
         * Example: asked "rule" and kept "fact" after Done gives true; a null on either side, or
         * any state but Done, gives false.
         */
        val downgraded: Boolean
            get() = state == State.Done && asked != null && kept != null && asked != kept

        /**
         * Covers write-type memory kinds only, not reads; doubt uses it to pick its Unclear
         * message.
         */
        val memory: Boolean
            get() = kind == Kind.MemoryRecord || kind == Kind.MemoryNote ||
                kind == Kind.MemoryNoteChange ||
                kind == Kind.MemoryEdit || kind == Kind.MemoryUndo

        val isTask: Boolean
            get() = task != null

        /**
         * The two states in which it is unknown whether the call took effect.
         */
        val unconfirmed: Boolean
            get() = state == State.Interrupted || state == State.Unclear

        /**
         * Decides how result parses the answer (readObject and read) and which doubt text applies;
         * MemoryEditList counts as a read even though it comes from an undo tool name.
         */
        val read: Boolean
            get() = kind in READS
    }

    /**
     * Pending is set by call, Done, Failed and Unclear by result, and Interrupted only by
     * interrupted.
     */
    enum class State { Pending, Done, Failed, Interrupted, Unclear }

    /**
     * MemoryEditList has no tool name of its own; call produces it from an undo call that carries
     * no id.
     */
    enum class Kind {
        MemoryRecord, MemoryNote, MemoryNoteChange, PlaneTask, PlaneTaskChange,
        MemorySearch, MemoryWindow, MemoryBrowse, MemoryNoteRead, MemoryNoteList,
        MemoryEdit, MemoryUndo, MemoryEditList,
        TaskCreate, TaskChange, TaskNote, TaskClose,
    }

    /**
     * Keys are lowercased tool names as returned by split.
     */
    private val READ_TOOLS = mapOf<String, Kind>(
        "memory_search" to Kind.MemorySearch,
        "memory_get_window" to Kind.MemoryWindow,
        "memory_browse" to Kind.MemoryBrowse,
        "memory_note_get" to Kind.MemoryNoteRead,
        "memory_note_list" to Kind.MemoryNoteList,
    )

    /**
     * Must list every kind that result should parse as a read; it includes MemoryEditList, which
     * READ_TOOLS lacks.
     */
    private val READS = setOf(
        Kind.MemorySearch,
        Kind.MemoryWindow,
        Kind.MemoryBrowse,
        Kind.MemoryNoteRead,
        Kind.MemoryNoteList,
        Kind.MemoryEditList,
    )

    /**
     * Both edit tool names map to the same kind, so receipts do not record which one was used.
     */
    private val EDIT_TOOLS = mapOf(
        "memory_world_edit" to Kind.MemoryEdit,
        "memory_record_edit" to Kind.MemoryEdit,
        "memory_edit_undo" to Kind.MemoryUndo,
    )

    /**
     * actionId values of action_execute; for these the real arguments sit under the call's nested
     * "input".
     */
    private val READ_ACTIONS = mapOf(
        "memory.search" to Kind.MemorySearch,
        "memory.get_window" to Kind.MemoryWindow,
    )

    private val MEMORY_TOOLS = mapOf(
        "memory_write" to Kind.MemoryRecord,
        "memory_note_create" to Kind.MemoryNote,
        "memory_note_update" to Kind.MemoryNoteChange,
    )

    /**
     * taskCall matches task_create and task_event by name; task_update falls through to its status
     * branch.
     */
    private val TASK_TOOLS = setOf("task_create", "task_update", "task_event")

    private val PLANE_TOOLS = mapOf(
        "create_work_item" to Kind.PlaneTask,
        "create_issue" to Kind.PlaneTask,
        "update_work_item" to Kind.PlaneTaskChange,
        "update_issue" to Kind.PlaneTaskChange,
    )

    /**
     * Matched against the lowercased server from split; accepts forms such as "plane",
     * "makeplane", "plane-mcp" and "plane_mcp_server".
     */
    private val PLANE_SERVER = Regex("""^(make)?plane([-_]mcp)?([-_]server)?$""")

    /**
     * An uppercase letter followed by uppercase letters or digits, such as "WEB"; lowercase keys
     * are rejected, not uppercased.
     */
    private val PROJECT_KEY = Regex("""^[A-Z][A-Z0-9]*$""")

    /**
     * A project key, a hyphen and a number, such as "WEB-42".
     */
    private val READABLE_ID = Regex("""^[A-Z][A-Z0-9]*-\d+$""")

    // "mcp__<server>__<tool>" or "<server>__<tool>"; anything else is a bare tool name.
    private fun split(toolName: String): Pair<String?, String> {
        // Examples: "mcp__srv__create_issue" gives ("srv","create_issue"); "mcp__a__b__c" rejoins
        // the middle into server "a__b"; "a__b__c" without the mcp prefix gives (null,"a__b__c");
        // "mcp__x" has two parts and gives server "mcp".
        val parts = toolName.split("__")
        return if (parts.size >= 3 && parts[0].equals("mcp", ignoreCase = true)) {
            parts.subList(1, parts.size - 1).joinToString("__").lowercase() to parts.last().lowercase()
        } else if (parts.size == 2) {
            parts[0].lowercase() to parts[1].lowercase()
        } else {
            null to toolName.lowercase()
        }
    }

    /**
     * Checks memory writes, reads, edits and action_execute only for local calls, then task tools
     * only for local calls, then PLANE_SERVER tools only for matching servers; anything else
     * yields null.
     */
    fun call(toolName: String, input: JsonElement?): Receipt? {
        val (server, tool) = split(toolName)
        // A call is local when it has no server prefix or the server is "happier".
        if (server == null || server == "happier") {
            // For MemoryRecord the requested kind goes into asked, so result can later compare it
            // with the stored kind.
            MEMORY_TOOLS[tool]?.let { return when (it) {
                Kind.MemoryRecord -> Receipt(
                    kind = it,
                    subject = input.get("text").str?.trim(),
                    asked = input.get("kind").str,
                )
                Kind.MemoryNote -> Receipt(kind = it, subject = input.get("title").str?.trim())
                else -> Receipt(
                    kind = it, subject = input.get("title").str?.trim(), id = input.get("id").str,
                )
            } }
            READ_TOOLS[tool]?.let { return readCall(it, input) }
            EDIT_TOOLS[tool]?.let { kind ->
                if (kind == Kind.MemoryUndo && input.get("id").str.isNullOrBlank()) {
                    return Receipt(Kind.MemoryEditList, null)
                }
                return Receipt(
                    kind = kind,
                    subject = input.get("reason").str?.trim()?.takeIf { it.isNotBlank() },
                    id = input.get("id").str?.takeIf { kind == Kind.MemoryUndo },
                )
            }
            if (tool == "action_execute") {
                // An unknown actionId falls through, and since action_execute is not a task tool
                // the check below returns null.
                READ_ACTIONS[input.get("actionId").str]?.let { return readCall(it, input.get("input")) }
            }
        }
        // && binds tighter than ||, so this reads as (remote server) or (not a task tool). A local
        // "task_update" reaches taskCall, while "mcp__srv__task_create" returns null unless it is
        // a PLANE_SERVER tool, which it is not.
        if (server != null && server != "happier" || tool !in TASK_TOOLS) {
            if (server != null && PLANE_SERVER.matches(server)) {
                PLANE_TOOLS[tool]?.let { kind ->
                    val title = input.get("name").str ?: input.get("issue_data").get("name").str
                    ?: input.get("data").get("name").str ?: input.get("title").str
                    // A project key that fails PROJECT_KEY after trimming is dropped; result may
                    // then take it from the answer.
                    val project = (input.get("project_identifier").str ?: input.get("project").str)
                        ?.trim()?.takeIf { it.matches(PROJECT_KEY) }
                    // Only readable ids like "WEB-42" are kept; any other identifier becomes null.
                    val id = input.get("identifier").str ?: input.get("work_item_identifier").str
                    return Receipt(
                        kind = kind, subject = title?.trim(), project = project,
                        id = id?.takeIf { it.matches(READABLE_ID) },
                    )
                }
            }
            return null
        }
        return taskCall(tool, input)
    }

    /**
     * The subject is the search query (nested query.query first) or the browse selector; a blank
     * value becomes null, and window and note reads get no subject.
     */
    private fun readCall(kind: Kind, input: JsonElement?): Receipt {
        val what = when (kind) {
            Kind.MemorySearch -> (input.get("query").get("query").str ?: input.get("query").str)?.trim()
            // Browse tries period, then episode, then entity; browsed() later turns this value
            // into display text.
            Kind.MemoryBrowse -> (input.get("period").str ?: input.get("episode").str ?: input.get("entity").str)?.trim()
            else -> null
        }?.takeIf { it.isNotBlank() }
        return Receipt(kind = kind, subject = what)
    }

    /**
     * Null when the ref does not yield a parsed label.
     */
    private fun labelOf(ref: String?): String? = TaskItem.parseLabel(ref)?.let { TaskItem.label(it) }

    /**
     * Builds a TaskCreate, TaskNote or TaskChange/TaskClose receipt, each with a TaskFacts so
     * result takes the task branch.
     */
    private fun taskCall(tool: String, input: JsonElement?): Receipt {
        if (tool == "task_create") {
            return Receipt(
                kind = Kind.TaskCreate,
                subject = input.get("title").str?.trim(),
                task = TaskFacts(
                    plane = input.get("plane").str?.trim()?.uppercase(),
                    doneWhen = input.get("doneWhen").str?.trim(),
                ),
            )
        }
        if (tool == "task_event") {
            return Receipt(
                kind = Kind.TaskNote,
                subject = input.get("text").str?.trim(),
                task = TaskFacts(label = labelOf(input.get("id").str)),
            )
        }
        // A status of "closed" turns the update into TaskClose, and resolution is recorded only in
        // that case.
        val status = input.get("status").str
        // fields lists which of the five editable keys were present in the input, whatever their
        // values. Example: {"id":"T-1","status":"done"} leaves fields empty, so status renders the
        // short "Задача T-1: …" form.
        return Receipt(
            kind = if (status == "closed") Kind.TaskClose else Kind.TaskChange,
            subject = null,
            task = TaskFacts(
                label = labelOf(input.get("id").str),
                to = status,
                fields = listOf("title", "brief", "doneWhen", "plane", "parentId")
                    .filter { input.obj?.containsKey(it) == true },
                note = input.get("note").str?.trim()?.takeIf { it.isNotBlank() },
                resolution = input.get("resolution").str.takeIf { status == "closed" },
                evidence = input.get("evidence").arr?.mapNotNull { it.str }
                    ?: emptyList(),
            ),
        )
    }

    /**
     * The order of checks matters: read not_found, then failure, then reads, then tasks, then
     * edits, then PLANE_SERVER kinds, then memory writes.
     */
    fun result(r: Receipt, output: JsonElement?, isError: Boolean): Receipt {
        // Read kinds use readObject and others use Delegations.resultObject; if neither yields an
        // object, the raw output object is used, but only when it has neither "content" nor
        // "text".
        val gw = (if (r.read) readObject(output) else Delegations.resultObject(output))
            ?: output.obj?.takeIf { it["content"] == null && it["text"] == null }
        // For reads, not_found means an empty result: it is Done with count 0 and is checked
        // before the failure branch so it never shows as an error.
        if (r.read && gw?.get("errorCode").str == "not_found") {
            return r.copy(state = State.Done, count = 0)
        }
        // Any errorCode or an explicit ok false counts as failure even when isError is false.
        if (isError || gw?.get("errorCode") != null || gw?.get("ok").bool == false) {
            // Without a known error in the answer, the first line of the tool's text is shown.
            val words = gw?.let {
                // Task receipts always get a fixed phrase; errorWords can return null, and the
                // elvis then falls to the first output line, capped at 200 characters, and finally
                // to the generic word.
                if (r.isTask) taskErrorWords(it["errorCode"].str)
                else errorWords(it["errorCode"].str, it["error"].str ?: it["errorMessage"].str)
            } ?: extractText(output)?.trim()?.lineSequence()?.firstOrNull()?.take(200)
            return r.copy(state = State.Failed, error = words?.takeIf { it.isNotBlank() } ?: "ошибка")
        }
        // An answer that cannot be parsed as an object leaves a read Unclear rather than Failed.
        if (r.read) return gw?.let { read(r, it) } ?: r.copy(state = State.Unclear)

        // Needs both the answer's id and its number, which becomes the label; missing either
        // leaves the receipt Unclear with the requested facts.
        r.task?.let { facts ->
            val id = gw?.get("id").str
            val label = gw?.get("number").str
            if (id == null || label == null) return r.copy(state = State.Unclear)
            val closed = gw?.get("closed").obj
            val gatesHad = r.kind == Kind.TaskClose
            // A close counts as done only if the answer shows status "closed" and a closed object;
            // otherwise it is Unclear, but id and label are kept so the text can name the task.
            if (gatesHad && (gw?.get("status").str != "closed" || closed == null)) {
                return r.copy(state = State.Unclear, task = facts.copy(id = id, label = label))
            }
            // Each answer value overrides the requested one, and the request is the fallback when
            // the answer lacks it.
            val confirmed = facts.copy(
                id = id,
                label = label,
                to = gw?.get("status").str ?: facts.to,
                plane = gw?.get("plane").str ?: facts.plane,
                doneWhen = gw?.get("doneWhen").str ?: facts.doneWhen,
                resolution = closed?.get("resolution").str ?: facts.resolution,
                evidence = closed?.get("evidence").arr?.mapNotNull { it.str } ?: facts.evidence,
            )
            // task_update has no subject, so it takes the answer's title; create and note keep
            // their requested text.
            return r.copy(state = State.Done, subject = r.subject ?: gw?.get("title").str, task = confirmed)
        }

        // An edit or undo is confirmed only by an id in the answer; the answer's summary replaces
        // the requested reason when present.
        if (r.kind == Kind.MemoryEdit || r.kind == Kind.MemoryUndo) {
            val edit = gw?.get("id").str ?: return r.copy(state = State.Unclear)
            return r.copy(
                state = State.Done,
                subject = gw?.get("summary").str?.trim()?.takeIf { it.isNotBlank() } ?: r.subject,
                id = edit,
                note = gw?.get("note").str,
            )
        }
        // Reads, task receipts and edits have returned by now, so only the two PlaneTask kinds
        // reach this branch.
        if (!r.memory) {
            // Accepts the sequence number in snake or camel case.
            val seq = gw?.get("sequence_id").long ?: gw?.get("sequenceId").long
            val project = gw?.get("project_detail")?.get("identifier").str
                ?: gw?.get("project")?.get("identifier").str
                ?: gw?.get("project_identifier").str ?: r.project
            // Example: no readable identifier, project "WEB" and seq 42 give "WEB-42"; seq alone
            // gives "№42"; neither gives null. The raw id is only a confirmation check and is not
            // stored.
            val readable = gw?.get("identifier").str?.takeIf { it.matches(READABLE_ID) }
                ?: when { project != null && seq != null -> "$project-$seq"; seq != null -> "№$seq"; else -> null }
            val plane = gw?.get("id").str
            if (readable == null && plane == null) return r.copy(state = State.Unclear)
            return r.copy(
                state = State.Done, subject = r.subject ?: gw?.get("name").str,
                id = readable ?: r.id,
            )
        }
        // Only MemoryRecord, MemoryNote and MemoryNoteChange remain; kept comes from the answer's
        // kind and feeds downgraded.
        val id = gw?.get("id").str ?: return r.copy(state = State.Unclear)
        return r.copy(
            state = State.Done,
            id = id, kept = gw?.get("kind").str, saidBy = gw?.get("said_by").str,
            note = gw?.get("note").str, version = gw?.get("version").long,
        )
    }

    /**
     * Unknown or null codes map to the generic word, so this never returns null.
     */
    private fun taskErrorWords(code: String?): String = when (code) {
        "invalid_action_input", "invalid_parameters" -> "ассистент передал не всё, что нужно"
        "permission_denied" -> "закрыть или переоткрыть может только ассистент, который её завёл"
        "task_closed" -> "задача уже закрыта"
        "not_found", "task_not_found" -> "такой задачи нет"
        else -> "ошибка"
    }

    /**
     * For an unknown code the error text is cut at its first ". " and a trailing period is
     * dropped, so "Bad input. Try again." gives "Bad input"; a null error gives null.
     */
    private fun errorWords(code: String?, error: String?): String? = when (code) {
        "memory_key_unavailable" -> "нет ключа к памяти"
        "write_failed" -> "память недоступна"
        "memory_invalid_query" -> "запрос не понят"
        "unsupported" -> "у этого ассистента прежняя память"
        "memory_disabled" -> "память выключена"
        "memory_index_missing" -> "память ещё не готова"
        "memory_busy" -> "память занята ночным сном"
        "memory_failed" -> "память не ответила"
        else -> error?.trim()?.substringBefore(". ")?.removeSuffix(".")
    }

    /**
     * Output is taken as is when it carries one of the read marker keys; otherwise text starting
     * with "{" is parsed, and a parse failure yields null through runCatching.
     */
    private fun readObject(output: JsonElement?): JsonObject? {
        output.obj?.takeIf { "v" in it || "hits" in it || "snippets" in it || "errorCode" in it }?.let { return it }
        val text = extractText(output)?.trim()
        if (text != null && text.startsWith("{")) {
            return runCatching { hJson.parseToJsonElement(text).obj }.getOrNull()
        }
        return null
    }

    /**
     * Note kinds go to noteRead first; otherwise the kind selects search, window or the browse
     * layout.
     */
    private fun read(r: Receipt, gw: JsonObject): Receipt? {
        noteRead(r, gw)?.let { return it }
        return when (r.kind) {
            Kind.MemorySearch -> {
                // Search merges hits and talk; count is the full merged size, while found is
                // capped at FOUND_MAX and skips entries without a summary, so found can be shorter
                // than count.
                val hits = (gw["hits"].arr ?: emptyList()) + (gw["talk"].arr ?: emptyList())
                r.copy(
                    state = State.Done,
                count = hits.size,
                    found = hits.take(FOUND_MAX).mapNotNull { hit ->
                        val text = hit.get("summary").str?.takeIf { it.isNotBlank() }?.talkLine()
                            ?: return@mapNotNull null
                        // The qualifier joins the unit word and the source memory's name with " ·
                        // ", and is null when both are absent.
                        Found(
                            text,
                            hit.get("createdAtFromMs").long ?: 0,
                            listOfNotNull(
                                unitWord(hit.get("kind").str),
                                hit.get("personMemory").get("name").str?.let { "из памяти «$it»" },
                            ).joinToString(" · ").takeIf { it.isNotBlank() },
                        )
                    },
                )
            }
            Kind.MemoryWindow -> {
                val snippets = gw["snippets"].arr ?: emptyList()
                // more is set when the answer's truncated object carries nextSeqFrom, and
                // readStatus then adds a "not all" mark.
                r.copy(
                    state = State.Done,
                    count = snippets.size,
                    more = gw["truncated"].get("nextSeqFrom").long != null,
                    found = snippets.take(FOUND_MAX).mapNotNull { s ->
                        val text = s.get("text").str?.takeIf { it.isNotBlank() }?.talkLine()
                            ?: return@mapNotNull null
                        Found(text, s.get("createdAtFromMs").long ?: 0)
                    },
                )
            }
            else -> {
                // Browse gives one row per month with an episode count, or else the whole text as
                // one row; with neither, count is 0 and readStatus shows "ничего нет". Month rows
                // are not capped by FOUND_MAX.
                val months = gw["months"].arr
                val found = if (months != null) months.mapNotNull { m ->
                    val month = m.get("month").str ?: return@mapNotNull null
                    val units = m.get("episodes").long
                    Found(month, 0, units?.let { "$it " + ruPlural(it, "эпизод", "эпизода", "эпизодов") })
                } else (gw["text"].str?.trim()?.takeIf { it.isNotEmpty() }?.let { listOf(Found(it)) } ?: emptyList())
                r.copy(state = State.Done, count = found.size, found = found)
            }
        }
    }

    /**
     * Returns null for non-note kinds so read goes on to its own branches.
     */
    private fun noteRead(r: Receipt, gw: JsonObject): Receipt? = when (r.kind) {
        Kind.MemoryNoteRead -> {
            val body = gw["body"].str?.trim()?.takeIf { it.isNotBlank() }
            // count is 1 even when the body is blank and found stays empty.
            r.copy(
                state = State.Done,
                subject = gw["title"].str?.trim()?.takeIf { it.isNotBlank() } ?: r.subject,
                count = 1,
                found = body?.let { listOf(Found(it, what = noteKindWord(gw["kind"].str))) } ?: emptyList(),
            )
        }
        Kind.MemoryNoteList -> {
            val notes = gw["notes"].arr ?: emptyList()
            // count prefers the answer's total over the list size, so it can exceed the rows
            // shown.
            r.copy(
                state = State.Done,
                count = gw["total"].long?.toInt() ?: notes.size,
                found = notes.take(FOUND_MAX).mapNotNull { n ->
                    Found(
                        n.get("title").str?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null,
                        what = noteKindWord(n.get("kind").str),
                    )
                },
            )
        }
        Kind.MemoryEditList -> {
            val edits = gw["edits"].arr ?: emptyList()
            r.copy(
                state = State.Done,
                count = gw["total"].long?.toInt() ?: edits.size,
                found = edits.take(FOUND_MAX).mapNotNull { e ->
                    val what = e.get("summary").str?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    // Entries with status "undone" are marked as cancelled; others get no
                    // qualifier.
                    Found(what, what = if (e.get("status").str == "undone") "отменена" else null)
                },
            )
        }
        else -> null
    }

    /**
     * A null kind gives no qualifier; any kind other than "pinned" reads as a plain note.
     */
    private fun noteKindWord(kind: String?): String? = when (kind) {
        null -> null
        "pinned" -> "закреплённая заметка"
        else -> "заметка"
    }

    /**
     * Unknown kinds give null, so no qualifier is shown.
     */
    fun unitWord(kind: String?): String? = when (kind) {
        "summary" -> "сводка"
        "episode" -> "эпизод"
        "entity" -> "о ком-то или о чём-то"
        "fact" -> "факт"
        "feed" -> "событие дня"
        "note" -> "заметка"
        "talk", "turn", "message", "exchange" -> "разговор"
        else -> null
    }

    /**
     * Caps display rows taken from an answer; count keeps the uncapped number.
     */
    const val FOUND_MAX = 30

    /**
     * Unknown kinds are shown raw; a null kind gives the generic "запись".
     */
    fun kindWord(kind: String?): String = when (kind) {
        "rule" -> "правило"
        "preference" -> "пожелание"
        "decision" -> "решение"
        "commitment" -> "обещание"
        "assignment" -> "поручение"
        "fact" -> "сведение"
        "task" -> "задача"
        "summary" -> "сводка"
        "correction" -> "поправка"
        "done" -> "сделанное"
        "plan" -> "план"
        null -> "запись"
        else -> kind
    }

    /**
     * Patterns in order: "YYYY-MM" gives month name and year, "YYYY-Www" a week number and year,
     * "YYYY-MM-DD" day.month.year; then empty gives "по месяцам", "ep-" prefix an episode, four
     * digits a year, and anything else is quoted. A month number outside 1–12 fails getOrNull and
     * ends up quoted.
     */
    fun browsed(what: String?): String {
        val w = what?.trim().orEmpty()
        Regex("""^(\d{4})-(\d{2})$""").find(w)?.let { m ->
            MONTHS.getOrNull(m.groupValues[2].toInt() - 1)?.let { return "$it ${m.groupValues[1]}" }
        }
        Regex("""^(\d{4})-W(\d{1,2})$""").find(w)?.let {
            return "неделя ${it.groupValues[2].toInt()} ${it.groupValues[1]}"
        }
        Regex("""^(\d{4})-(\d{2})-(\d{2})$""").find(w)?.let { m ->
            return "${m.groupValues[3].toInt()}.${m.groupValues[2]}.${m.groupValues[1]}"
        }
        if (w.isEmpty()) return "по месяцам"
        if (w.startsWith("ep-")) return "эпизод"
        if (Regex("""^\d{4}$""").matches(w)) return "$w год"
        return "о «$w»"
    }

    private val MONTHS = listOf(
        "январь", "февраль", "март", "апрель", "май", "июнь",
        "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь",
    )

    /**
     * Example: "User: hi\n\nAssistant: hello" becomes "Человек: hi / Ассистент: hello"; blank
     * lines are dropped.
     */
    private fun String.talkLine(): String = trim().lines()
        .filter { it.isNotBlank() }
        .joinToString(" / ") { line ->
            line.trim()
                .replace(Regex("""^User: ?"""), "Человек: ")
                .replace(Regex("""^Assistant: ?"""), "Ассистент: ")
        }

    /**
     * The subject is left out on failure, since the error is already in the status, and for
     * browse, whose selector status already shows through browsed.
     */
    fun headline(r: Receipt): String {
        val says = r.subject?.takeIf { it.isNotBlank() && r.state != State.Failed && r.kind != Kind.MemoryBrowse }
            ?.replace('\n', ' ')
        val claim = status(r)
        return when {
            says == null -> claim
            // An em dash is used when the status already has a colon, for example "Задача в Plane:
            // WEB-42 — «title»".
            claim.contains(':') -> "$claim — «$says»"
            else -> "$claim: «$says»"
        }
    }

    /**
     * One branch per Kind, each giving text for every State; read kinds are delegated to
     * readStatus.
     */
    fun status(r: Receipt): String = when (r.kind) {
        Kind.MemorySearch, Kind.MemoryBrowse, Kind.MemoryWindow,
        Kind.MemoryNoteRead, Kind.MemoryNoteList, Kind.MemoryEditList -> readStatus(r)
        Kind.MemoryEdit -> when (r.state) {
            State.Done -> "Память поправлена"; State.Pending -> "Правка памяти…"
            State.Failed -> "Память не поправлена: ${r.error}"
            else -> "Правка памяти не подтверждена"
        }
        Kind.MemoryUndo -> when (r.state) {
            State.Done -> "Правка памяти отменена"; State.Pending -> "Отмена правки памяти…"
            State.Failed -> "Правка памяти не отменена: ${r.error}"
            else -> "Отмена правки памяти не подтверждена"
        }
        Kind.MemoryNoteChange -> {
            // The note id is shown only when there is no title to name the note.
            val what = if (r.id != null && r.subject.isNullOrBlank()) " ${r.id}" else ""
            when (r.state) {
                State.Done -> "Изменена заметка в памяти$what${r.version?.let { " (версия $it)" } ?: ""}"
                State.Pending -> "Правка заметки в памяти$what"
                State.Failed -> "Заметка в памяти не изменена: ${r.error}"
                else -> "Правка заметки в памяти$what не подтверждена"
            }
        }
        Kind.MemoryNote -> when (r.state) {
            State.Done -> "Записана заметка в память"; State.Pending -> "Заметка в память"
            State.Failed -> "Заметка не записана в память: ${r.error}"
            else -> "Заметка в память не подтверждена"
        }
        Kind.MemoryRecord -> when {
            // A downgraded record names both the stored kind and the requested one.
            r.state == State.Done && r.downgraded ->
                "Записано: ${kindWord(r.kept)}, а не ${kindWord(r.asked)}"
            r.state == State.Done ->
                r.kept?.let { "Записано в память: ${kindWord(it)}" } ?: "Записано в память"
            r.state == State.Pending -> "Запись в память"
            r.state == State.Failed -> "Не записано в память: ${r.error}"
            else -> "Запись в память не подтверждена"
        }
        Kind.PlaneTask -> when {
            r.state == State.Done && r.id != null -> "Задача в Plane: ${r.id}"
            r.state == State.Done -> "Задача в Plane создана"
            r.state == State.Pending -> "Задача в Plane"
            r.state == State.Failed -> "Задача в Plane не создана: ${r.error}"
            else -> "Задача в Plane не подтверждена"
        }
        Kind.PlaneTaskChange -> {
            val what = if (r.id != null) " ${r.id}" else ""
            when {
                r.state == State.Done -> "Изменена задача в Plane$what"
                r.state == State.Pending -> "Правка задачи в Plane$what"
                r.state == State.Failed -> "Задача в Plane не изменена: ${r.error}"
                else -> "Правка задачи в Plane$what не подтверждена"
            }
        }
        Kind.TaskCreate -> when {
            // The label comes from the answer, since a new task has none before result.
            r.state == State.Done -> "Задача заведена: ${r.task?.label}"
            r.state == State.Pending -> "Новая задача"
            r.state == State.Failed -> "Задача не заведена: ${r.error}"
            else -> "Задача не подтверждена"
        }
        Kind.TaskChange -> {
            val label = r.task?.label?.let { " $it" } ?: ""
            val status = TaskStatus.of(r.task?.to)
            when {
                // The short form is used only for a status change with no field edits and a status
                // that TaskStatus recognises.
                r.state == State.Done && r.task?.fields.isNullOrEmpty() && status != null ->
                    "Задача$label: ${status.word}"
                r.state == State.Done -> "Изменена задача$label${status?.let { " · ${it.word}" } ?: ""}"
                r.state == State.Pending -> "Правка задачи$label"
                r.state == State.Failed -> "Задача$label не изменена: ${r.error}"
                else -> "Правка задачи$label не подтверждена"
            }
        }
        Kind.TaskNote -> {
            val label = r.task?.label?.let { " $it" } ?: ""
            when {
                r.state == State.Done -> "Запись в истории задачи$label"
                r.state == State.Pending -> "Запись в историю задачи$label"
                r.state == State.Failed -> "Не записано в историю задачи: ${r.error}"
                else -> "Запись в историю задачи$label не подтверждена"
            }
        }
        Kind.TaskClose -> {
            val label = r.task?.label?.let { " $it" } ?: ""
            // Any resolution other than the cancelled id, including null, reads as "сделано".
            val cancelled = r.task?.resolution == TaskResolution.Cancelled.id
            when {
                r.state == State.Done && cancelled -> "Задача$label отменена"
                r.state == State.Done -> "Задача$label закрыта: сделано"
                r.state == State.Pending -> "Закрывает задачу$label"
                r.state == State.Failed -> "Задача$label не закрыта: ${r.error}"
                else -> "Закрытие задачи$label не подтверждено"
            }
        }
    }

    private fun readStatus(r: Receipt): String {
        // A null count reads as 0, so a settled read without rows shows the empty wording.
        val n = r.count ?: 0
        return when (r.kind) {
            Kind.MemorySearch -> when (r.state) {
                State.Done -> "Поиск в памяти: " + if (n == 0) "ничего не нашлось" else "нашлось $n"
                State.Pending -> "Ищу в памяти…"; State.Failed -> "Поиск в памяти не удался: ${r.error}"
                else -> "Поиск в памяти не завершён"
            }
            Kind.MemoryWindow -> when (r.state) {
                // With more set, the message gets a "(не всё)" suffix.
                State.Done -> if (n == 0) "Переписка из памяти: пусто" else "Прочитано из памяти: $n " +
                    ruPlural(n.toLong(), "сообщение", "сообщения", "сообщений") + if (r.more) " (не всё)" else ""
                State.Pending -> "Читаю переписку из памяти…"
                State.Failed -> "Переписку из памяти не прочитать: ${r.error}"
                else -> "Чтение переписки из памяти не завершено"
            }
            Kind.MemoryNoteRead -> when (r.state) {
                State.Done -> "Прочитана заметка из памяти"; State.Pending -> "Читаю заметку из памяти…"
                State.Failed -> "Заметку из памяти не прочитать: ${r.error}"
                else -> "Чтение заметки из памяти не завершено"
            }
            Kind.MemoryNoteList -> when (r.state) {
                State.Done -> if (n == 0) "Заметок в памяти нет" else "Заметки в памяти: $n"
                State.Pending -> "Смотрю заметки в памяти…"; State.Failed -> "Заметки в памяти не открылись: ${r.error}"
                else -> "Список заметок не завершён"
            }
            Kind.MemoryEditList -> when (r.state) {
                State.Done -> if (n == 0) "Правок памяти нет" else "Правки памяти: $n"
                State.Pending -> "Смотрю правки памяти…"; State.Failed -> "Правки памяти не открылись: ${r.error}"
                else -> "Список правок не завершён"
            }
            else -> when (r.state) {
                // This branch covers MemoryBrowse, whose subject is rendered through browsed.
                State.Done -> "Память: ${browsed(r.subject)}" + if (n == 0) " — ничего нет" else ""
                State.Pending -> "Листаю память…"; State.Failed -> "Память не открылась: ${r.error}"
                else -> "Память: ${browsed(r.subject)} — не завершено"
            }
        }
    }

    /**
     * Only Pending changes; a receipt already settled by result is returned unchanged.
     */
    fun interrupted(r: Receipt): Receipt =
        if (r.state == State.Pending) r.copy(state = State.Interrupted) else r

    /**
     * Joins the non-null parts with " · "; the label is skipped for a completed TaskCreate because
     * status already shows it.
     */
    fun facts(r: Receipt): String = listOfNotNull(
        r.kept?.takeIf { r.kind == Kind.MemoryRecord }?.let(::kindWord),
        when (r.saidBy) {
            "owner" -> "словами человека"; "assistant" -> "словами ассистента"; else -> null
        },
        r.id,
        r.task?.label?.takeIf { !(r.kind == Kind.TaskCreate && r.state == State.Done) },
        r.task?.plane,
    ).joinToString(" · ")

    /**
     * Gives a hint only for Interrupted and Unclear; the Unclear text is chosen by read, then
     * memory, then task, and otherwise names the PlaneTask case.
     */
    fun doubt(r: Receipt): String? = when (r.state) {
        State.Interrupted ->
            "Ход закончился раньше, чем пришёл ответ, — сделано ли это, неизвестно."
        State.Unclear -> when {
            r.read -> "Ответ памяти не прочитать."
            r.memory -> "Ответ памяти не подтверждает запись — проверьте её в Коннектоме."
            r.isTask -> "Ответ не подтверждает это — посмотрите задачу в «Работе», раздел «Задачи»."
            else -> "Модуль Plane ответил без номера задачи — проверьте её в Plane."
        }
        else -> null
    }

    /**
     * Explains a downgrade only; a requested "rule" gets a fuller reason that depends on whether
     * the words were the owner's or the assistant's.
     */
    fun why(r: Receipt): String? = when {
        !r.downgraded -> null
        r.asked == "rule" && r.saidBy == "owner" ->
            "Ассистент просил записать это правилом, но в словах человека нет требования — память сохранила это как ${kindWord(r.kept)}."
        r.asked == "rule" ->
            "Ассистент просил записать это правилом. Правилом память делает только слова самого человека, почти дословно, а это слова ассистента — поэтому сохранено как ${kindWord(r.kept)}."
        else ->
            "Ассистент просил записать это как ${kindWord(r.asked)}, память сохранила как ${kindWord(r.kept)}."
    }
}
