/*
 * Shows one schedule in a sheet that switches between a read-only schedule page and the editor,
 * and sends pause, run-now and delete actions to HappierClient. AutomationSheet owns all the
 * state: the enabled flag, the busy flag, the error and info messages, and the flags for the
 * history sheet and the delete dialog. SchedulePage only displays that state and reports taps back
 * through callbacks. Every action goes through act, which marks the sheet busy, runs the suspend
 * call, then stores a message or an error text. The info message is also a key of the page's
 * history load, so a successful action that sets a message refetches the run list.
 */
package com.zenmerex.app.ui.automations

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.assistants.SchedulePanel
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.NoticeTone
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.sessions.AgentAvatar
import kotlinx.coroutines.launch

/**
 * Лист расписания: существующее открывается на странице расписания,
 * новое — сразу в редакторе.
 */
@Composable
fun AutomationSheet(
    client: HappierClient,
    target: EditTarget,
    onClose: () -> Unit,
    onSaved: () -> Unit,
    onChanged: () -> Unit,
    onOpenSession: (String) -> Unit,
) {
    val existing = target.existing
    val scope = rememberCoroutineScope()
    // Keyed on the schedule id, so it resets to the loaded value only when a different schedule is
    // shown, and a new schedule starts as enabled. After a toggle, the page reads this local copy
    // rather than existing.enabled.
    var enabled by remember(existing?.id) { mutableStateOf(existing?.enabled ?: true) }
    // These flags are not keyed, so they keep their values while the sheet switches between the
    // page and the editor.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var showingHistory by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Только что созданное расписание начинает со страницы редактирования;
    // загруженное открывается сразу на странице расписания.
    var editing by remember(existing?.id) { mutableStateOf(existing == null) }

    // Sets busy before launching so the page can disable its controls at once. On success it
    // stores the success text as info (null clears it), clears any error and calls onChanged. On
    // failure it keeps the old info and sets error from ErrorText. For example, pausing
    // successfully sets info to "На паузе", which changes the page's hint and reloads the history.
    fun act(success: String?, block: suspend () -> Unit) {
        busy = true
        scope.launch {
            runCatching { block() }
                .onSuccess {
                    info = success
                    error = null
                    onChanged()
                }
                .onFailure { error = ErrorText.of(it, "Не получилось") }
            // runCatching does not rethrow, so busy is cleared after both success and failure.
            busy = false
        }
    }

    AdaptiveSheet(onClose, true) {
        // The page appears only for a saved schedule outside edit mode; a new schedule, or an
        // existing one being edited, goes to the editor.
        if (existing != null && !editing) {
            SchedulePage(
                client = client,
                automation = existing,
                enabled = enabled,
                busy = busy,
                notice = error,
                hint = info,
                onClose = onClose,
                onEnabled = { value ->
                    act(if (value) "Включено" else "На паузе") {
                        client.setAutomationEnabled(existing, value)
                        // Set only after the server call returns, so a failed call leaves the
                        // switch in its old position.
                        enabled = value
                    }
                },
                onRun = {
                    act("Запущено — чат появится через несколько секунд") {
                        client.runAutomationNow(existing)
                    }
                },
                onEdit = { editing = true },
                onHistory = { showingHistory = true },
                onDelete = { confirmDelete = true },
                onOpen = { id ->
                    onClose()
                    onOpenSession(id)
                },
            )
        } else {
            // The editor gets existing with the current local enabled value, so a pause made on
            // the page is not overwritten by the value that was loaded. Closing the editor closes
            // the whole sheet for a new schedule, but returns to the page for an existing one.
            AutomationEditor(
                client = client,
                target = target.copy(existing = existing?.copy(enabled = enabled)),
                onClose = { if (existing == null) onClose() else editing = false },
                onSaved = onSaved,
            )
        }
    }

    // Opening a chat from the history closes the history sheet and this sheet before navigating.
    if (showingHistory && existing != null) RunHistorySheet(
        client = client,
        automation = existing,
        onClose = { showingHistory = false },
        onOpenSession = { id ->
            showingHistory = false
            onClose()
            onOpenSession(id)
        },
    )

    // The dialog is hidden before the delete starts. act(null) shows no success message, and
    // onClose runs only after deleteAutomation returns, so on failure the sheet stays open with
    // the error.
    if (confirmDelete && existing != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    act(null) {
                        client.deleteAutomation(existing)
                        onClose()
                    }
                }) { AppText("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { AppText("Отмена") }
            },
            title = { AppText("Удалить «${existing.name}»?") },
            text = { AppText("Это действие нельзя отменить.") },
            danger = true,
        )
    }
}

/** Полноэкранная страница существующего расписания. */
@Composable
private fun SchedulePage(
    client: HappierClient,
    automation: HappierClient.Automation,
    enabled: Boolean,
    busy: Boolean,
    notice: String?,
    hint: String?,
    onClose: () -> Unit,
    onEnabled: (Boolean) -> Unit,
    onRun: () -> Unit,
    onEdit: () -> Unit,
    onHistory: () -> Unit,
    onDelete: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // Back closes the whole sheet from this page instead of stepping back a level.
    BackHandler(onBack = onClose)

    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // Null when the schedule has no session id or that session is not in the collected map; it
    // counts as an assistant only if Assistants.isAssistant accepts it.
    val agent = automation.existingSessionId?.let { sessions[it] }
    val assistant = agent?.takeIf(Assistants::isAssistant)
    // Null means the history has not loaded yet; reload is a counter whose change restarts the
    // load.
    var runs by remember { mutableStateOf<List<HappierClient.AutomationRun>?>(null) }
    var historyFailed by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }

    // История перезагружается при смене расписания, нового уведомления или по «Повторить».
    LaunchedEffect(automation.id, hint, reload) {
        // A change to any key cancels the running load and starts a new one.
        runCatching { client.automationRuns(automation.id) }
            .onSuccess {
                runs = it
                historyFailed = false
            }
            .onFailure { historyFailed = runs == null }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            PageBar(null, onClose = onClose, modal = true)
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 24.dp),
            ) {
                // Шапка: аватар ассистента или агента, имя и описание расписания.
                Row(
                    Modifier.padding(start = 4.dp, bottom = 6.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                ) {
                    // The 52 dp box centres the smaller 44 dp agent avatar, so the text column
                    // starts at the same place for both kinds.
                    Box(Modifier.size(52.dp), contentAlignment = androidx.compose.ui.Alignment.Center) {
                        if (assistant != null) {
                            AssistantAvatar(
                                Assistants.nameOf(settings, assistant),
                                Assistants.avatarOf(settings, assistant),
                                52.dp,
                            )
                        } else {
                            AgentAvatar(AgentKind.of(automation.agent), 44.dp)
                        }
                    }
                    Column(Modifier.padding(start = 14.dp)) {
                        AppText(
                            automation.name,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        // Joins the assistant's name, or otherwise the session title, with the
                        // schedule description, whose first letter is lowercased. listOfNotNull
                        // drops a missing name, leaving only the description.
                        AppText(
                            listOfNotNull(
                                assistant?.let { Assistants.nameOf(settings, it) } ?: agent?.title,
                                describeSchedule(automation.schedule).replaceFirstChar { c -> c.lowercase() },
                            ).joinToString(" · "),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                notice?.let { Notice(it, true) }
                hint?.let { Hint(it) }

                // Следующий запуск — в подвале первого блока; на паузе подвала нет.
                val nextLabel = describeNextRun(automation.nextRunAt)
                // The footer appears only when the schedule is enabled and describeNextRun returns
                // a label.
                Group(
                    footer = nextLabel?.takeIf { enabled }?.let { "Следующий запуск: $it" },
                ) {
                    // The switch is disabled while an action runs, so repeated taps cannot launch
                    // overlapping calls.
                    SwitchRow(
                        "По расписанию",
                        if (enabled) null else "На паузе",
                        enabled,
                        Icons.Outlined.PlayCircleOutline,
                        !busy,
                        Hue.Green,
                        onEnabled,
                    )
                    // Running now is allowed only while the schedule is enabled and idle.
                    ActionRow("Запустить сейчас", Icons.Outlined.Bolt, enabled = enabled && !busy, onClick = onRun)
                    // Editing needs the schedule's template; without one the warning below is
                    // shown instead.
                    if (automation.template != null) {
                        NavRow(
                            "Изменить",
                            onClick = onEdit,
                            leadingIcon = Icons.Outlined.Edit,
                            leadingHue = Hue.Blue,
                        )
                    }
                }
                // Без шаблона расписание нельзя изменить, остальные действия доступны.
                if (automation.template == null) {
                    Notice(
                        "Не удалось прочитать расписание на этом устройстве. История, пауза и удаление доступны.",
                        tone = NoticeTone.Warning,
                    )
                }

                // История: три последних запуска и ссылка на все.
                val all = runs ?: emptyList()
                // The first three entries of the list, in the order automationRuns returns them.
                val shown = all.take(3)
                // The header "Все" link appears only with more than three runs; otherwise the "Все
                // запуски" row at the bottom is shown, so exactly one link to the full history is
                // present.
                Group(
                    title = "История запусков",
                    action = if (all.size > 3) "Все" else null,
                    onAction = onHistory,
                ) {
                    // At most one placeholder is shown. A failed load wins, and in that case runs
                    // is null, so shown is empty and no rows follow.
                    when {
                        historyFailed -> ActionRow(
                            "Повторить",
                            label = "История не загрузилась",
                            icon = Icons.Outlined.Refresh,
                            onClick = { reload++ },
                        )
                        runs == null -> Hint("Загружаю…", Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                        shown.isEmpty() -> Hint("Запусков ещё не было", Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                    }
                    // Runs with a session open the chat, and the rest are plain rows. A failed
                    // run's status appends errorMessage, or errorCode if there is no message, and
                    // is plain "Ошибка" when both are null. Any state not matched is shown as
                    // queued in grey.
                    shown.forEach { run ->
                        val sessionId = client.automationRunSession(run, automation)
                        // Текст дублирует цвет статуса.
                        val (icon, hue, status) = when (run.state) {
                            "succeeded" -> Triple(Icons.Outlined.CheckCircle, Hue.Green, null)
                            "failed" -> Triple(Icons.Outlined.ErrorOutline, Hue.Red, "Ошибка" + (run.errorMessage ?: run.errorCode)?.let { ": $it" }.orEmpty())
                            "expired" -> Triple(Icons.Outlined.ErrorOutline, Hue.Grey, "Истекло")
                            "cancelled" -> Triple(Icons.Outlined.ErrorOutline, Hue.Grey, "Отменено")
                            // claimed и running показываются как выполнение.
                            "claimed", "running" -> Triple(Icons.Outlined.HourglassTop, Hue.Accent, "Выполняется")
                            else -> Triple(Icons.Outlined.HourglassTop, Hue.Grey, "В очереди")
                        }
                        // Lateness is computed from the scheduled and start times; the row's time
                        // uses the start time when present, otherwise the scheduled time.
                        val lateness = SchedulePanel.lateText(run.scheduledAt, run.startedAt)
                        val when_ = SchedulePanel.time(run.startedAt ?: run.scheduledAt)
                        // Null when there is neither a status nor a lateness text, for example a
                        // succeeded run with no lateness, so the row has no subtitle.
                        val subtitle = listOfNotNull(status, lateness).joinToString(" · ").ifEmpty { null }
                        if (sessionId != null) {
                            NavRow(when_, subtitle, icon, "Открыть чат", hue, onClick = { onOpen(sessionId) })
                        } else {
                            ItemRow(
                                title = when_,
                                subtitle = subtitle,
                                leadingIcon = icon,
                                leadingHue = hue,
                            )
                        }
                    }
                    // Shown when the header link is absent, including when the list is empty or
                    // still loading.
                    if (all.size <= 3) {
                        ActionRow(
                            "Все запуски",
                            Icons.Outlined.History,
                            onClick = onHistory,
                        )
                    }
                }

                // Удаление — отдельным блоком в конце.
                Group {
                    // Only opens the confirmation dialog; it is disabled while another action is
                    // running.
                    ActionRow(
                        "Удалить расписание",
                        Icons.Outlined.DeleteOutline,
                        destructive = true,
                        enabled = !busy,
                        onClick = onDelete,
                    )
                }
            }
        }
    }
}
