/*
 * Shows the chats an agent keeps natively on a chosen computer and lets the user continue one
 * inside ZenmeRex. NativeSessionsPane reads machines and sessions from HappierClient and loads
 * pages of native sessions for the selected machine, agent and search text. It uses
 * linkedNativeSessions to mark rows that already have a ZenmeRex session. Continuing an unlinked
 * row goes through adopt, which either opens the new session through onOpen, shows an error, or
 * stores a chat still open elsewhere in held, whose dialog can recheck or force the takeover. All
 * state is local Compose state, and list, cursor and error are reset whenever machine, agent or
 * query change.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.MachineLink
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.net.NoAnswerException
import com.zenmerex.app.core.sync.ExternalOwner
import com.zenmerex.app.core.sync.ExternalOwnerRunning
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.sideways
import com.zenmerex.app.ui.settings.MachineOrder
import com.zenmerex.app.ui.settings.rememberSteadyMachines
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Agents whose native sessions can be listed. */
private val NATIVE_AGENTS = setOf("claude", "codex", "opencode")

/** Display title for a native-session row.
 *
 *  Titles that start with a command wrapper (`<command-…>`, `<local-command-…>`)
 *  get no title. Elsewhere tags are stripped to plain text; an empty result
 *  gets no title either. */
internal fun nativeTitle(title: String): String {
    // Trimming comes first so leading whitespace cannot hide a wrapper prefix from the checks
    // below.
    val t = title.trim()
    if (t.startsWith("<local-command-") || t.startsWith("<command-")) {
        return "Без названия"
    }
    // Removes opening and closing tags made of lowercase letters and hyphens but keeps their inner
    // text: "<task>Fix login</task>" becomes "Fix login", while "<note></note>" becomes empty and
    // falls to the no-title text. Tags with uppercase letters or attributes do not match and stay.
    val cleaned = t.replace(Regex("</?[a-z][a-z-]*>"), "").trim()
    return cleaned.ifEmpty { "Без названия" }
}

/** Native session id -> id of the ZenmeRex session already behind it.
 *
 *  Imported sessions are matched by `externalHistoryImportV1.remoteSessionId`
 *  and every `continuedInRemoteSessionIds` entry; other sessions by their
 *  `claudeSessionId` or `codexSessionId`. */
internal fun linkedNativeSessions(sessions: Collection<SessionInfo>): Map<String, String> {
    // Later writes for the same native id replace earlier ones.
    val out = HashMap<String, String>()
    for (info in sessions) {
        // The import record supplies the main remote id first, followed by every string entry of
        // the continuation list; entries that are not strings are dropped by mapNotNull.
        val import = info.metadata.get("externalHistoryImportV1")
        val ids = buildList {
            import.get("remoteSessionId").str?.let { add(it) }
            (import.get("continuedInRemoteSessionIds").arr ?: emptyList())
                .mapNotNull { it.str }
                .let { addAll(it) }
        }
        // Each gathered native id points at this session, so one session can be reached from
        // several native ids.
        for (id in ids) out[id] = info.id
    }
    // This pass runs only after all import ids are written, so a claudeSessionId or codexSessionId
    // match wins over an import match for the same native id.
    for (info in sessions) {
        for (id in listOfNotNull(
            info.metadata.get("claudeSessionId").str,
            info.metadata.get("codexSessionId").str,
        )) {
            out[id] = info.id
        }
    }
    // Example: session A imported "n1" and B has claudeSessionId "n1"; the result maps "n1" to B.
    return out
}

/**
 * The query text filters the native list, and a blank query means no filter; onOpen always
 * receives a ZenmeRex session id, either from a linked row or from the adopt result.
 */
@Composable
fun NativeSessionsPane(client: HappierClient, query: String, onOpen: (String) -> Unit) {
    val machines by client.machines.collectAsState()
    val sessions by client.sessions.collectAsState()
    val scope = rememberCoroutineScope()
    val machine = rememberSteadyMachines(machines)
    // The initial choice is the first machine that is up, else the first listed; null while none is listed.
    var machineId by rememberSaveable { mutableStateOf(MachineOrder.firstUp(machine)?.id) }
    // A saved id of null is filled in on each recomposition until some machine is listed; a saved
    // id is kept even when that machine is no longer listed.
    if (machineId == null) machineId = MachineOrder.firstUp(machine)?.id
    // Selected agent; anything not listable falls back to Claude.
    var provider by rememberSaveable { mutableStateOf("claude") }
    // Corrects a restored or otherwise unknown value before it reaches the fetch.
    if (provider !in NATIVE_AGENTS) provider = "claude"
    // Null means loading or failed, which the screen keeps apart from an empty list.
    var list by remember { mutableStateOf<List<HappierClient.NativeSession>?>(null) }
    // Token for the next page; null means there is no further page to load.
    var cursor by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Native sessions being opened right now.
    val opening = remember { mutableStateListOf<String>() }
    // Session waiting for confirmation before it is taken over.
    var pendingOpen by remember {
        mutableStateOf<Pair<HappierClient.NativeSession, HappierClient.NativeStatus>?>(null)
    }
    // Session that is still open elsewhere; the dialog asks what to do with it.
    var held by remember { mutableStateOf<HappierClient.NativeSession?>(null) }
    // True while the held dialog is checking, which disables its buttons.
    var checking by remember { mutableStateOf(false) }
    // The user asked to take the held chat over and has to confirm it.
    var closing by remember { mutableStateOf(false) }

    // Native session id -> ZenmeRex session id.
    val linked = remember(sessions) { linkedNativeSessions(sessions.values) }

    // Starts a takeover of one native session; force is passed straight to the client to take over
    // a chat still open elsewhere.
    fun adopt(n: HappierClient.NativeSession, force: Boolean) {
        val m = machineId ?: return
        // A second tap on a row already being opened is ignored, so one session is never adopted
        // twice at once.
        if (n.remoteSessionId in opening) return
        opening.add(n.remoteSessionId)
        error = null
        // Runs in the composition scope, so leaving the screen cancels a pending adoption.
        scope.launch {
            runCatching { client.adoptNativeSession(m, n, force) }
                .onSuccess {
                    // The id leaves opening on both success and failure, so the row shows its
                    // button again.
                    opening.remove(n.remoteSessionId)
                    onOpen(it)
                }
                .onFailure {
                    opening.remove(n.remoteSessionId)
                    // The owner comes from the exception, else from the row, else an empty owner,
                    // so the held dialog always has an owner to describe.
                    when (it) {
                        // Still open elsewhere: hold it and let the user decide.
                        is ExternalOwnerRunning -> held =
                            n.copy(externalOwner = it.owner ?: n.externalOwner ?: ExternalOwner(null, null))
                        // A timeout means the machine is still moving the history over.
                        else -> {
                            // Timeouts count as quiet: a NoAnswerException, a coroutine timeout,
                            // or a message containing "timeout" or "время" in any case. For
                            // example, "Request Timeout" shows the still-moving note instead of
                            // the generic error text.
                            val quiet = it is NoAnswerException
                                || it is TimeoutCancellationException
                                || (it.message ?: "").contains("timeout", true)
                                || (it.message ?: "").contains("время", true)
                            error = if (quiet) {
                                "«${nativeTitle(n.title)}»: компьютер ещё переносит историю — чат появится в «Чатах», когда он закончит"
                            } else {
                                ErrorText.of(it)
                            }
                        }
                    }
                }
        }
    }

    // A change of machine, agent or query cancels the running fetch and starts over.
    LaunchedEffect(machineId, provider, query) {
        val m = machineId ?: return@LaunchedEffect
        // Search waits out its typing.
        if (query.isNotBlank()) delay(400)
        // Clearing list and error brings back the spinner.
        list = null
        error = null
        cursor = null
        // A blank query is sent as null; the result is a page and the cursor for the next one.
        runCatching { client.nativeSessions(m, provider, query.ifBlank { null }) }
            .onSuccess { (page, next) ->
                list = page
                cursor = next
            }
            .onFailure {
                // runCatching also catches cancellation; this rethrows it so a superseded fetch
                // does not write an error over the new one.
                ensureActive()
                error = ErrorText.of(it)
            }
    }

    Column(Modifier.fillMaxSize()) {
        if (machine.isNotEmpty()) {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                Group {
                    PickerRow(
                        label = "Компьютер",
                        items = machine.map {
                            val note = if (it.active) "в сети"
                            else MachineLink.note(it) ?: "не в сети · ${relativeTime(it.activeAt)}"
                            Option(it.id, it.host, note)
                        },
                        // Falls back to the first machine while none is chosen.
                        selected = machineId ?: machine.first().id,
                        leading = Icons.Outlined.Computer,
                    ) { machineId = it }
                }
            }
        }
        val scroll = rememberScrollState()
        Row(
            Modifier.fillMaxWidth().sideways(scroll).padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Shows only agents that are in NATIVE_AGENTS, in AgentKind order; tapping a chip
            // changes provider and so restarts the fetch.
            AgentKind.entries
                .filter { it.id in NATIVE_AGENTS }
                .forEach { kind ->
                    AppChip(
                        provider == kind.id,
                        { provider = kind.id },
                        { AppText(kind.title, softWrap = false, maxLines = 1) },
                    )
                }
        }
        // Generic word used when no machine is chosen or the chosen id is not listed.
        val hostName = machine.firstOrNull { it.id == machineId }?.host ?: "машине"
        AppText(
            "Чаты агента на $hostName, включая запущенные из терминала. Открытый чат продолжается в ZenmeRex.",
            Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        error?.let {
            AppText(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        HorizontalDivider()
        // Order matters. The spinner shows only while there is neither a list nor an error. A null
        // list with an error falls to the last branch, which shows an empty list under the error
        // text.
        when {
            machineId == null -> AppText("Нет компьютеров", Modifier.padding(20.dp))
            list == null && error == null -> Box(
                Modifier.fillMaxWidth().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
            list?.isEmpty() == true -> AppText(
                "Чатов не найдено",
                Modifier.padding(20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Team doubles are not native history: skip them by folder,
                // by project and by the chat they are linked to.
                items((list ?: emptyList()).filter {
                    // Rows are dropped when their folder or their projectId detail belongs to a
                    // team double.
                    !Assistants.isTeamDouble(it.directory) &&
                        !Assistants.isTeamDoubleProject(it.details.get("projectId").str)
                }
                    .filter {
                        // A row linked to a ZenmeRex session that is a team double is hidden.
                        // Rows with no link, or whose linked session is not in the map, stay.
                        val linkedId = linked[it.remoteSessionId]
                        // A row is hidden only when its linked session is known and is a team
                        // double.
                        linkedId?.let { id -> sessions[id] }?.let { s ->
                            !Assistants.isTeamDouble(s)
                        } ?: true
                    },
                    key = { it.remoteSessionId }) { s ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            AppText(nativeTitle(s.title), maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // Adds the "creating" note in front of the folder while adoption runs.
                            val making = opening.contains(s.remoteSessionId)
                            AppText(
                                listOfNotNull(
                                    if (making) "создаём чат…" else null,
                                    s.directory.takeIf { !it.isNullOrBlank() },
                                ).joinToString(" · "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Linked rows come from the map rebuilt whenever sessions change, so a
                        // newly adopted chat switches its row to Open.
                        val linkedId = linked[s.remoteSessionId]
                        val busy = opening.contains(s.remoteSessionId)
                        when {
                            // A row already linked opens its ZenmeRex session directly and never
                            // calls adopt. This check also takes priority over the busy spinner.
                            linkedId != null -> TextButton(
                                onClick = { onOpen(linkedId) },
                            ) { AppText("Открыть") }
                            busy -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            else -> TextButton(onClick = { adopt(s, false) }) { AppText("Продолжить") }
                        }
                    }
                }
                // The load-more row appears only while the last response gave a cursor.
                if (cursor != null) {
                    item {
                        TextButton(
                            onClick = {
                                machineId?.let { m ->
                                    val base = list
                                    // The list and cursor at tap time are captured so a later
                                    // result can be checked against them.
                                    val from = cursor
                                    scope.launch {
                                        runCatching {
                                            client.nativeSessions(m, provider, query.ifBlank { null }, from)
                                        }.onSuccess { (page, next) ->
                                            if (list === base && cursor == from) {
                                                // Example: 20 rows plus a 20-row page make 40, and
                                                // the cursor moves to the next token.
                                                list = (base ?: emptyList()) + page.orEmpty()
                                                cursor = next
                                            }
                                        }.onFailure { error = ErrorText.of(it) }
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { AppText("Ещё") }
                    }
                }
            }
        }
    }
    // The dialog shows while a session is held and is removed by clearing held.
    held?.let { s ->
        val owner = s.externalOwner ?: ExternalOwner(null, null)

        // Reads the list once more: a session that is no longer held is opened.
        fun recheck() {
            val m = machineId ?: return
            checking = true
            scope.launch {
                // Only the first page is read again, without a cursor. The session counts as free
                // when it is missing there or the fetch fails.
                val fresh = runCatching {
                    client.nativeSessions(m, provider, query.ifBlank { null })
                }.getOrNull()?.first?.firstOrNull { it.remoteSessionId == s.remoteSessionId }
                checking = false
                // Still owned: the dialog stays, with owner details from the fresh row.
                if (fresh != null && fresh.externalOwner != null) {
                    held = fresh
                } else {
                    held = null
                    // Adopts without force, using the fresh row or the held one with its owner
                    // cleared.
                    adopt(fresh ?: s.copy(externalOwner = null), false)
                }
            }
        }

        // The dialog has two modes: the first shows the explanation with take-over and check-again
        // buttons, and the closing mode asks for confirmation with the takeover warning.
        AlertDialog(
            onDismissRequest = {
                held = null
                closing = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // The first press asks for confirmation, the second takes over.
                        if (!closing) {
                            // The first press only switches to confirmation mode; nothing is sent
                            // yet.
                            closing = true
                        } else {
                            machineId?.let { m ->
                                closing = false
                                checking = true
                                scope.launch {
                                    checking = false
                                    held = null
                                    // Adopts with force set, asking the client to close the chat
                                    // on the other side.
                                    adopt(s, true)
                                }
                            }
                        }
                    },
                    enabled = !checking && owner.idle,
                ) {
                    // The label follows checking first, then closing mode.
                    AppText(
                        if (checking) "Подождите…"
                        else if (closing) "Закрыть там и продолжить здесь"
                        else "Забрать сюда",
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    if (closing) closing = false else held = null
                }) {
                    // In closing mode this returns to the explanation, otherwise it closes the
                    // dialog.
                    AppText(if (closing) "Отмена" else "Закрыть")
                }
            },
            title = { AppText("Чат открыт ${owner.where}") },
            text = {
                AppText(
                    if (closing) ExternalOwner.takeWarning(owner)
                    else "Пока он открыт там, продолжить его здесь нельзя: два Claude в одном чате не видят сообщений друг друга, и ответы разойдутся. «Забрать сюда» закроет его там и продолжит здесь. Или " + owner.howToClose + " и нажмите «Проверить снова»." +
                        if (!owner.idle && owner.doing != null) "\n\nClaude там сейчас отвечает — дождитесь ответа или остановите его на ПК."
                        else "",
                )
            },
            neutralButton = if (!closing) {
                {
                    // Offered only outside closing mode; it is disabled while a check runs.
                    TextButton(onClick = { recheck() }, enabled = !checking) { AppText("Проверить снова") }
                }
            } else null,
        )
    }
    // Confirming clears the request and adopts with force; Cancel and dismiss only clear it.
    pendingOpen?.let { (s, _) ->
        AlertDialog(
            onDismissRequest = { pendingOpen = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingOpen = null
                    adopt(s, true)
                }) { AppText("Закрыть там и продолжить") }
            },
            dismissButton = {
                TextButton(onClick = { pendingOpen = null }) { AppText("Отмена") }
            },
            title = { AppText("Чат уже открыт") },
            text = { AppText("Он будет закрыт на компьютере и продолжится здесь.") },
        )
    }
}
