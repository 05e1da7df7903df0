/*
 * Shows one task of the account as a card that is built live from the client's task, session and
 * account-settings flows. TaskCard chooses a window or a full-screen dialog and hosts TaskPage in
 * it. TaskPage finds the task by its reference, then lays out the header, the brief, the close
 * record, the runs, the external link, the history and the actions. Reopening goes through
 * ReopenSheet, which starts a coroutine request, and TaskAgentsHold pauses or resumes the task's
 * live work sessions the same way. Both keep busy and error values in Compose state so that the
 * request can report back into the UI.
 */
package com.zenmerex.app.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.ChatHold
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.core.tasks.TaskWords
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.chat.LocalChatRegistry
import com.zenmerex.app.ui.chat.chatMarkdownColors
import com.zenmerex.app.ui.chat.chatMarkdownTypography
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Dialog
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.JournalEntry
import com.zenmerex.app.ui.common.JournalRow
import com.zenmerex.app.ui.common.LocalChatStatus
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.NoticeTone
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.ProfileWindow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.StatusWords
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.windowClass
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import com.zenmerex.app.ui.sessions.AgentTile

import java.time.LocalDate

import kotlinx.coroutines.launch

// Sessions and assistants of the account, rebuilt whenever either changes.
@Composable
fun rememberTaskPeople(client: HappierClient): TaskPeople {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // The sessions map and the account settings are the remember keys, so the assistant list is
    // recomputed only when one of the two flows emits a new value; Assistants.list works from the
    // session values alone, not the map keys.
    return remember(sessions, settings) { TaskPeople(sessions, Assistants.list(sessions.values, settings)) }
}

// Link to the task in Plane for HFORK numbers; other numbers have no link.
fun planeLink(ref: String): String? {
    // The prefix check is case-sensitive. For example, "HFORK-12" gives a link ending in
    // "/HFORK-12/", while "hfork-12" or "PLAN-3" gives null, and the card then copies the number
    // instead of opening it.
    if (ref.startsWith("HFORK-")) {
        return "https://plane.example/workspace/browse/$ref/"
    }
    return null
}

// The task card: a profile window where sheets are shown as dialogs, a full-screen dialog otherwise.
@Composable
fun TaskCard(
    client: HappierClient,
    ref: String,
    onOpenChat: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both branches render the same TaskPage and pass onDismiss as its back action, so closing
    // from the page bar and dismissing the window behave alike.
    if (windowClass().sheetsAsDialogs) {
        ProfileWindow(visible = true, onDismiss = onDismiss) {
            TaskPage(client, ref, onOpenChat, onDismiss)
        }
    } else {
        Dialog(onDismiss, properties = fullScreenDialogProperties()) {
            TaskPage(client, ref, onOpenChat, onDismiss)
        }
    }
}

// One task: the header, the brief, the done-when condition, the close record, the runs, the Plane
// link and the history. Reopening a closed task goes through a sheet that asks for a reason.
@Composable
internal fun TaskPage(client: HappierClient, ref: String, onOpenChat: (String) -> Unit, onBack: () -> Unit) {
    val items by client.tasks.items.collectAsState()
    val loaded by client.tasks.loaded.collectAsState()
    // The task is looked up again whenever the reference or the task map changes; each stored
    // value is unwrapped to its item before TaskBook searches it, and find may return null.
    val item = remember(ref, items) { TaskBook(items.mapValues { it.value.item }).find(ref) }
    val people = rememberTaskPeople(client)
    val sessions by client.sessions.collectAsState()
    val status = LocalChatStatus.current
    var asking by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Until the task is found, the bar title falls back to a label parsed from the reference
        // itself, so the user sees the number while loading; if the reference does not parse, the
        // title is null.
        PageBar(item?.label ?: TaskItem.parseLabel(ref)?.let { TaskItem.label(it) }, onBack, close = true)
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier.widthIn(max = 720.dp).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp).padding(bottom = 32.dp),
            ) {
                // The loaded flag separates "still loading" from "not in this account", so an
                // unknown reference is reported as missing only after the server's task list has
                // arrived.
                if (item == null) {
                    EmptyState(
                        Icons.Outlined.TaskAlt,
                        if (loaded) "Задачи нет" else "Загрузка…",
                        if (loaded) "Её нет среди задач аккаунта." else "Задачи ещё не пришли с сервера.",
                        Modifier.padding(top = 24.dp),
                    )
                    // Returning from the Column lambda skips the rest of the page; the reopen
                    // sheet below checks item for null on its own for the same reason.
                    return@Column
                }

                // The sorted copy is used only for display; item.runs keeps its order for
                // TaskAgentsHold and the run count in the header.
                val runs = item.runs.sortedByDescending { it.at }
                // A non-null result carries the chat's title and id, which the notice below uses;
                // the same flag also recolours the header and changes its state words.
                val waiting = waitingRun(item, sessions, status)

                Header(item, people, waiting != null)

                // When an agent waits for an answer, the way to its chat comes right under the header.
                if (waiting != null) {
                    Notice(
                        "Агент ждёт вашего ответа в чате «${waiting.title}».",
                        action = "Открыть чат",
                        onAction = { onOpenChat(waiting.id) },
                        tone = NoticeTone.Warning,
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    )
                }

                // Blank briefs count as absent, so whitespace-only text does not produce an empty
                // "Постановка" group; the done-when text below follows the same rule.
                item.brief?.takeIf { it.isNotBlank() }?.let { brief ->
                    Group("Постановка") {
                        SelectionContainer(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                            ChatMarkdown(
                                brief,
                                chatMarkdownColors(),
                                chatMarkdownTypography(),
                                Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
                item.doneWhen?.takeIf { it.isNotBlank() }?.let { doneWhen ->
                    Group("Готово, когда") {
                        SelectionContainer {
                            AppText(
                                doneWhen,
                                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }

                // The close record: result, who closed it, when, how long it ran and the evidence.
                item.closed?.let { closed ->
                    Group("Итог") {
                        // The resolution word gets only its first character upper-cased. The time
                        // spent is computed from the wall clock at composition, so it changes only
                        // when the page recomposes.
                        ItemRow(
                            title = closed.resolution.word.replaceFirstChar { it.uppercase() },
                            subtitle = "${people.who(closed.by, item)} · ${PlanTime.changedWords(closed.at, LocalDate.now())} · ${TaskWords.duration(TaskWords.spent(item, System.currentTimeMillis()))}",
                            icon = Icons.Outlined.TaskAlt,
                            hue = taskHue(item),
                        )
                        // Each evidence line gets its own selectable bullet row, so a single line
                        // can be copied without the rest.
                        for (line in closed.evidence) {
                            SelectionContainer {
                                AppText(
                                    "• $line",
                                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                        Spacer(Modifier.size(6.dp))
                    }
                }

                // Every session that ran the task, newest first.
                if (runs.isNotEmpty()) {
                    Group("Прогоны · ${runs.size}") {
                        for (run in runs) {
                            // A run may point at a session missing from the map; its row then
                            // falls back to the generic title, and shows no status and no pause.
                            val session = sessions[run.sessionId]
                            val runStatus = session?.let { status(it) }
                            // A pause is read only from sessions that are not archived, so
                            // archived runs show their status and the archive mark instead.
                            val pause = session?.takeIf { it.archivedAt == null }?.let { ChatHold.of(it.metadata) }
                            // The subtitle prefers the pause words over the status, and the status
                            // over its note. Null parts are dropped before joining, so a session
                            // missing from the map shows only the start time.
                            ItemRow(
                                title = session?.title?.takeIf { it.isNotBlank() } ?: "Чат агента",
                                subtitle = listOf(
                                    pause?.words()
                                        ?: (runStatus?.let { StatusWords.of(it) ?: StatusWords.note(it) }),
                                    "начат ${PlanTime.changedWords(run.at, LocalDate.now())}",
                                    session?.archivedAt?.let { "в архиве" },
                                ).filterNotNull().joinToString(" · "),
                                leading = { AgentTile(session?.agent) },
                                onClick = { onOpenChat(run.sessionId) },
                            )
                        }
                        // Sits inside the runs group, so pause and resume appear only when the
                        // task has runs, and TaskAgentsHold itself hides it for closed tasks or
                        // tasks with no live work session.
                        TaskAgentsHold(client, item, sessions)
                    }
                }

                Group {
                    item.plane?.let { number ->
                        val uriHandler = LocalUriHandler.current
                        val clipboard = LocalClipboardManager.current
                        // The copied flag is keyed on the number, so the "number copied" subtitle
                        // resets when the task's external number changes.
                        var copied by remember(number) { mutableStateOf(false) }
                        // With a link, a tap opens it, and runCatching swallows any exception from
                        // the URI handler. Without one, a tap copies the bare number to the
                        // clipboard and marks it as copied.
                        val link = planeLink(number)
                        NavRow(
                            title = "Задача в Plane",
                            subtitle = if (copied) "Номер скопирован" else null,
                            icon = Icons.Outlined.Link,
                            value = number,
                            hue = Hue.Blue,
                            onClick = {
                                if (link != null) runCatching { uriHandler.openUri(link) }
                                else {
                                    clipboard.setText(AnnotatedString(number))
                                    copied = true
                                }
                            },
                        )
                    }
                    // The date is read once, so every history entry is worded against the same day
                    // within a composition.
                    val today = LocalDate.now()
                    JournalRow(
                        // Reverse chronology: the newest step is at the top.
                        entries = item.events.asReversed().map {
                            val name = remember(people) { runTitleOf(people) }
                            JournalEntry(
                                title = TaskWords.event(it, name),
                                detail = "${people.who(it.by, item)} · ${PlanTime.changedWords(it.at, today)}",
                            )
                        },
                        title = "История",
                        sheetTitle = "История ${item.label}",
                        icon = Icons.Outlined.History,
                    )
                }

                Group {
                    // When the owner does not resolve to an assistant, the name comes from
                    // people.ownerName, and the chat action falls back to the session id stored on
                    // the task's owner.
                    val owner = people.owner(item)
                    val ownerName = owner?.name ?: people.ownerName(item)
                    ActionRow(
                        "Чат с ${Delegations.instrumental(ownerName)}",
                        Icons.Outlined.ChatBubbleOutline,
                        onClick = { onOpenChat(owner?.session?.id ?: item.owner.sessionId) },
                    )
                    // Reopening is offered only for closed tasks; the tap just raises the asking
                    // flag that shows the sheet below the Column.
                    if (item.isClosed) {
                        ActionRow(
                            "Переоткрыть",
                            Icons.Outlined.Replay,
                            onClick = { asking = true },
                        )
                    }
                }
            }
        }
    }

    // The sheet is composed outside the scrolling Column so that it is not laid out as page
    // content, and it needs a found task because it receives item directly.
    if (asking && item != null) {
        ReopenSheet(client = client, task = item, people = people) { asking = false }
    }
}

// Header of the task card: state, title, owner and timing, tinted with the task's hue.
@Composable
private fun Header(item: TaskItem, people: TaskPeople, waitsYou: Boolean) {
    // The same hue tints the icon and the state line, and it is blended 14% over the normal card
    // colour for the background, so a waiting task gets a different tint from the same item.
    val color = taskHue(item, waitsYou).color()
    val date = LocalDate.now()
    CardSurface(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        color = lerp(cardColor(), color, 0.14f),
    ) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Casino, null, Modifier.size(18.dp), tint = color)
                Spacer(Modifier.width(6.dp))
                AppText(
                    "Задача ${item.label} · ${taskStateWords(item, waitsYou)}",
                    Modifier.weight(1f),
                    color = color,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            SelectionContainer {
                AppText(
                    item.title,
                    Modifier.padding(top = 6.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val owner = people.owner(item)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val name = owner?.name ?: people.ownerName(item)
                    AssistantAvatar(name, owner?.avatar, 16.dp)
                    Spacer(Modifier.width(6.dp))
                    AppText(
                        "Ведёт ${name} · заведена ${PlanTime.changedWords(item.createdAt, date)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Closed tasks use the past-tense word for the time spent and open tasks the
                // present tense. The run count is left out when there are no runs, and the
                // remaining parts are joined with " · ".
                listOf(
                    (if (item.isClosed) "шла " else "идёт ") + TaskWords.duration(TaskWords.spent(item, System.currentTimeMillis())),
                    item.runs.size.takeIf { it > 0 }?.let { TaskWords.runs(it) },
                    "изменена ${PlanTime.changedWords(item.updatedAt, date)}",
                ).filterNotNull().joinToString(" · ").let {
                    AppText(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

// Confirms reopening a closed task, with an optional reason and, when chats are available, a switch
// to message the owner about it.
@Composable
private fun ReopenSheet(
    client: HappierClient,
    task: TaskItem,
    people: TaskPeople,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val chats = LocalChatRegistry.current
    val owner = people.owner(task)
    val ownerName = owner?.name ?: people.ownerName(task)
    var comment by remember { mutableStateOf("") }
    // Messaging the owner is on by default whenever chats can be reached.
    val notify = remember { mutableStateOf(chats != null) }
    val error = remember { mutableStateOf<String?>(null) }

    AdaptiveSheet(onDismiss) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Переоткрыть ${task.label}?", style = MaterialTheme.typography.titleLarge)
            // Without chats, the text warns that the owner learns of the reopening only by opening
            // the task.
            AppText(
                if (chats != null) "Задача вернётся в «Открыты»."
                else "Задача вернётся в «Открыты» — $ownerName увидит это, когда заглянет в неё.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            AppTextField(
                comment,
                onChange = { comment = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { AppText("Почему (необязательно)") },
                minLines = 2,
            )

            // The switch is shown only when a chat registry is available.
            if (chats != null) {
                Group {
                    SwitchRow(
                        "Написать ${Delegations.dative(ownerName)}",
                        "Сообщением в чат ассистента",
                        notify.value,
                        Icons.Outlined.ChatBubbleOutline,
                        onChange = { notify.value = it },
                    )
                }
            }

            error.value?.let {
                AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            // The lambda ends in Unit because scope.launch returns a Job, and the button expects a
            // function returning Unit. A blank or whitespace-only comment becomes null after
            // trimming. The request receives the error and notify state holders themselves, not
            // their current values, together with onDismiss.
            val confirm = {
                scope.launch {
                    reopenSheetRequest(client, task, comment.trim().ifBlank { null }, chats, owner, onDismiss, error, notify)
                }
                Unit
            }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PillButton("Оставить", onDismiss, Modifier.weight(1f), ButtonKind.Secondary)
                PillButton("Переоткрыть", confirm, Modifier.weight(1f))
            }
        }
    }
}

// The message about a reopened task, with the reason when one was given.
internal fun reopenMessage(task: TaskItem, why: String?): String =
    "Задача ${task.label} «${task.title}» переоткрыта" + (why?.let { ": $it" } ?: ".")

// Pauses or resumes all live working sessions of an open task at once.
@Composable
private fun TaskAgentsHold(client: HappierClient, task: TaskItem, sessions: Map<String, SessionInfo>) {
    // Closed tasks show nothing, which matches the page offering reopening rather than pausing for
    // them.
    if (task.isClosed) return
    // Runs whose session is missing, archived or not a work session are dropped. distinctBy keeps
    // one entry per session when several runs share it, so each session is handled once.
    val agents = task.runs.mapNotNull { sessions[it.sessionId] }
        .filter { it.archivedAt == null && Assistants.isWork(it) }
        .distinctBy { it.id }
    if (agents.isEmpty()) return
    // Any held session turns the action into "resume".
    val held = agents.any { ChatHold.of(it.metadata) != null }
    val scope = rememberCoroutineScope()
    // Busy and error are keyed on the task id, so opening another task does not carry over a
    // pending state or an old error.
    val busy = remember(task.id) { mutableStateOf(false) }
    val error = remember(task.id) { mutableStateOf<String?>(null) }

    RowDivider()
    ActionRow(
        if (busy.value) "Подождите…" else if (held) "Продолжить" else "Поставить на паузу",
        if (held) Icons.Outlined.PlayArrow else Icons.Outlined.Pause,
        onClick = {
            if (!busy.value) {
                busy.value = true
                scope.launch { holdTaskAgents(client, agents, held, error, busy) }
            }
        },
    )
    // The error text appears under the action inside the runs group, in the same error style as
    // the reopen sheet.
    error.value?.let {
        AppText(
            it,
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
