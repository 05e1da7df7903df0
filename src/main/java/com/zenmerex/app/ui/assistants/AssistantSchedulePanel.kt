/*
 * Shows, in a panel that slides in from the right, everything planned for one assistant session:
 * server-side recurring automations tied to that session, its local queue of delayed messages, an
 * optional nightly sleep summary, and recent past runs. AssistantSchedulePanel draws the scrim,
 * the slide animation and swipe-to-close, and hosts ScheduleContent. ScheduleContent owns the
 * loading state. It refetches automations and runs whenever its reload counter changes, and routes
 * every mutation through one launcher that records failures and bumps that counter. ScheduleView
 * draws the groups and forwards taps as callbacks, keeping only the id of the automation whose
 * ScheduleDetailSheet is open.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.EventNote
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantSleepTime
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.automations.AutomationEditor
import com.zenmerex.app.ui.automations.AutomationPrefill
import com.zenmerex.app.ui.automations.EditTarget
import com.zenmerex.app.ui.automations.Repeat
import com.zenmerex.app.ui.automations.ScheduleForm
import com.zenmerex.app.ui.automations.describeNextRun
import com.zenmerex.app.ui.automations.describeSchedule
import com.zenmerex.app.ui.chat.ScheduledCard
import com.zenmerex.app.ui.chat.ScheduledRow
import com.zenmerex.app.ui.chat.DetailButtons
import com.zenmerex.app.ui.chat.scheduledRowText
import com.zenmerex.app.ui.chat.scheduledStatus
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Dialog
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.JournalEntry
import com.zenmerex.app.ui.common.JournalRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.Switch
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.files.fullScreenDialogProperties

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Боковая панель справа со списком «Запланировано» ассистента:
 * отложенные сообщения (локальная очередь) + повторы (серверные расписания).
 */
@Composable
fun BoxScope.AssistantSchedulePanel(
    client: HappierClient,
    session: SessionInfo,
    open: Boolean,
    /** Если задано (даже пустой) — показываем эти строки вместо локального списка доставки. */
    waiting: List<ScheduledRow>? = null,
    onClose: () -> Unit,
) {
    // Declared before the panel, so inside this BoxScope the panel is drawn above the scrim and
    // only taps outside the panel reach the scrim's click handler; indication is null, so the tap
    // shows no ripple.
    AnimatedVisibility(
        visible = open,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // Затемнение фона; тап по нему закрывает панель.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.32f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClose,
                ),
        )
    }
    // The lambda returns the full width as the start and end offset, so the panel enters from
    // beyond the right edge and leaves the same way, aligned to the end of the parent box.
    AnimatedVisibility(
        visible = open,
        modifier = Modifier.align(Alignment.CenterEnd),
        enter = slideInHorizontally { it },
        exit = slideOutHorizontally { it },
    ) {
        // BoxWithConstraints supplies maxWidth so the panel width can follow the available space.
        BoxWithConstraints {
            // Used only to decide whether a release should close the panel; it does not move the
            // Surface. Being remembered inside AnimatedVisibility, it starts again at zero each
            // time the panel reopens.
            var dragOffset by remember { mutableFloatStateOf(0f) }
            // Width is the smaller of 92% of the available width and 420dp. For example, 360dp
            // gives 331.2dp and 600dp gives 420dp, so wide screens never get a panel wider than
            // 420dp.
            val maxW = maxWidth
            // Only the start corners are rounded because the end side sits flush against the
            // screen edge.
            Surface(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(minOf(maxW * 0.92f, 420.dp))
                    .draggable(
                        orientation = Orientation.Horizontal,
                        state = rememberDraggableState { delta ->
                            // Копим сдвиг вправо (к краю); влево — не ниже нуля.
                            dragOffset = (dragOffset + delta).coerceAtLeast(0f)
                        },
                        onDragStopped = {
                            // Отпустили после сдвига вправо — закрываем панель.
                            if (dragOffset > 0f) onClose()
                            dragOffset = 0f
                        },
                    ),
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 0.dp, bottomStart = 24.dp, bottomEnd = 0.dp),
                color = MaterialTheme.colorScheme.background,
                tonalElevation = 6.dp,
                shadowElevation = 12.dp,
            ) {
                // inline keeps its default false here, so the content draws its own header and
                // scroll and shows the editor in place of the list.
                ScheduleContent(client, session, waiting, onClose)
            }
        }
    }
}

/**
 * Содержимое «Запланировано»: список повторов/сообщений + запуск сейчас, добавление,
 * редактирование и обычный экран деталей при нажатии на повтор.
 * Без своей обёртки/фона — её задаёт панель (или полноэкранный диалог).
 */
@Composable
internal fun ScheduleContent(
    client: HappierClient,
    session: SessionInfo,
    waiting: List<ScheduledRow>?,
    onClose: () -> Unit,
    /** true = встроено в экран диалога: без своего заголовка и прокрутки, редактор — в отдельном диалоге. */
    inline: Boolean = false,
    /** Сообщить вызывающему количество повторов ассистента (для счётчика). */
    onCount: (Int) -> Unit = {},
    /** Открыть «Сон»: общий запуск и обновление памяти по ночам. */
    onNight: (() -> Unit)? = null,
) {
    // Mutations run in this scope so they outlive the click but are cancelled when the content
    // leaves composition.
    val scope = rememberCoroutineScope()
    // null means not loaded yet, which ScheduleView shows as a loading row; an empty list shows
    // the "none yet" row instead. A failed first load leaves it null.
    var automations by remember { mutableStateOf<List<HappierClient.Automation>?>(null) }
    // Each past run is paired with its automation so the journal can show the automation name; at
    // most 8 pairs are kept.
    var runs by remember {
        mutableStateOf<List<Pair<HappierClient.Automation, HappierClient.AutomationRun>>>(emptyList())
    }
    // Set by a failed load or a failed action; cleared only by a fully successful reload.
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Non-null means the editor is shown. A null automation with a session prefill creates a new
    // repeat; an existing automation with an empty prefill edits it.
    var editTarget by remember { mutableStateOf<EditTarget?>(null) }
    // Incrementing this restarts the load effect below; act and a saved editor are the ways it
    // changes.
    var reload by remember { mutableIntStateOf(0) }

    // Уведомление исчезает само через 6 секунд.
    LaunchedEffect(notice) {
        // The effect is keyed on notice, so a newer notice cancels the pending delay and gets its
        // own full 6 seconds. Resetting to null relaunches the effect, which then does nothing.
        if (notice != null) {
            delay(6000)
            notice = null
        }
    }

    // Локальная очередь доставки этого диалога.
    val scheduled by client.scheduled(session.id).collectAsState()
    // Observed so the nightly summary updates when the account's sleep time changes.
    val accountSettings by client.accountSettings.collectAsState()

    // Runs on first composition and again on every reload bump. A bump during a load cancels the
    // running load and starts over.
    LaunchedEffect(reload) {
        try {
            // Список повторов — только этого ассистента (по id его сессии).
            val mine = client.listAutomations().filter { it.existingSessionId == session.id }
            // The list is published before the runs are fetched, so rows appear while the journal
            // is still loading.
            automations = mine
            // The caller's count is updated only after a successful list call; a failure leaves
            // the previous count.
            onCount(mine.size)
            // Последние прошедшие запуски его повторов; если запуски повтора не загрузились — пропускаем их.
            val now = System.currentTimeMillis()
            // A failed run fetch for one automation counts as no runs instead of failing the whole
            // load. The pairs from all automations are merged, sorted newest first by scheduledAt
            // and cut to 8; three automations with five past runs each give 15 pairs, of which the
            // latest 8 remain.
            runs = mine.flatMap { a ->
                SchedulePanel.past(runCatching { client.automationRuns(a.id) }.getOrDefault(emptyList()), now)
                    .map { a to it }
            }
                .sortedByDescending { it.second.scheduledAt }
                .take(8)
            // Перечитать локальную очередь доставки.
            client.refreshScheduled(session.id)
            // Reached only when the list, the runs and the queue refresh all succeed.
            error = null
        } catch (e: Throwable) {
            // Cancellation is rethrown so a restarted or disposed effect ends quietly instead of
            // showing an error.
            if (e is CancellationException) throw e
            // Exceptions without a message still produce readable text.
            error = e.message ?: "Не удалось загрузить расписания"
        }
    }

    // Launches a suspend action, stores its failure text and then bumps reload whether or not it
    // failed. Because a successful reload clears error, a failure message from act lasts only
    // until that reload completes. The queue rows' send-now and cancel buttons use this too.
    val act: (suspend () -> Unit) -> Unit = { block ->
        scope.launch {
            // The fallback to toString keeps an error visible when the exception has no message.
            runCatching { block() }.onFailure { error = it.message ?: it.toString() }
            // The list refreshes after both success and failure, so it shows server state after
            // any attempt.
            reload++
        }
    }

    // Редактор автоматизации: во встроенном режиме — в полноэкранном диалоге, в панели — вместо списка.
    editTarget?.let { et ->
        if (inline) {
            // Inline mode: the editor opens full-screen above the host screen while the list stays
            // composed underneath.
            Dialog(
                onDismissRequest = { editTarget = null },
                properties = fullScreenDialogProperties(),
            ) {
                AutomationEditor(
                    client, et, onBack = { editTarget = null }, onSaved = { editTarget = null; reload++ },
                )
            }
        } else {
            // Panel mode: the editor takes the panel's place. Back only closes it; Save also bumps
            // reload so the list shows the change.
            AutomationEditor(
                client, et, onBack = { editTarget = null }, onSaved = { editTarget = null; reload++ },
            )
            // Leaving early skips composing the list while editing. The state remembered above
            // survives, so closing the editor returns to the same list.
            return
        }
    }

    // Отложенные сообщения: переданные `waiting` либо локальная очередь
    // (ожидающие и неудавшиеся, по времени доставки).
    val rows: List<ScheduledRow> = waiting ?: scheduled
        .filter { it.status == "scheduled" || it.status == "failed" }
        .sortedBy { it.deliverAt }
        .map { item ->
            ScheduledRow(
                localId = item.localId,
                text = scheduledRowText(item),
                status = scheduledStatus(
                    item.deliverAt,
                    item.failureCode,
                    trigger = item.trigger,
                    resumeAttempts = item.resumeAttempts,
                ),
                isError = item.status == "failed",
                onSendNow = { act { client.sendScheduledNow(session.id, item.localId) } },
                onCancel = { act { client.cancelScheduled(session.id, item.localId) } },
            )
        }

    // «Сон и обновление памяти» — только у Claude (одно время для всех его ассистентов).
    val sleepSummary: String? = if (session.agent == AgentKind.claude) {
        // Only Claude sessions get the night group; the start time comes from account-wide
        // settings, so every Claude assistant shows the same time.
        AssistantSleepTime.summary(AssistantSleepTime.start(accountSettings))
    } else {
        null
    }

    // No startViewingId is passed, so no detail sheet is open at first. The run-now notice is set
    // inside the act block, so it appears only if runAutomationNow did not throw.
    ScheduleView(
        title = session.title,
        automations = automations,
        runs = runs,
        waiting = rows,
        error = error,
        onClose = onClose,
        onToggle = { a, en -> act { client.setAutomationEnabled(a, en) } },
        onRunNow = { a -> act { client.runAutomationNow(a.id); notice = "Повтор «${a.name}» запущен" } },
        onDelete = { a -> act { client.deleteAutomation(a.id) } },
        onEdit = { a -> editTarget = EditTarget(a, AutomationPrefill()) },
        onAdd = {
            // Новый повтор — сразу к этому ассистенту (его сессия, машина, папка).
            editTarget = EditTarget(null, AutomationPrefill(
                "", "", session.id, session.machineId, session.path, session.agent,
            ))
        },
        notice = notice,
        inline = inline,
        night = sleepSummary,
        onNight = onNight,
    )
}

/** Обычный экран деталей повтора — заголовок, текст, куда, повтор, когда, кнопки. */
@Composable
private fun ScheduleDetailSheet(
    automation: HappierClient.Automation,
    chatTitle: String,
    onDismiss: () -> Unit,
    onRunNow: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Local to the sheet, so the confirmation resets whenever the sheet is recreated.
    var confirmDelete by remember { mutableStateOf(false) }
    // The confirmation is drawn over the sheet; only its confirm button calls onDelete.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }) { AppText("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { AppText("Отмена") }
            },
            title = { AppText("Удалить повтор?") },
            text = { AppText("Удалить «${automation.name}»?") },
            danger = true,
        )
    }
    // Dismissing the sheet calls onDismiss, which in ScheduleView clears the viewed id.
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            Modifier
                .padding(horizontal = 24.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText(automation.name, style = MaterialTheme.typography.titleLarge)
            // weight(1f, fill = false) lets long details shrink and scroll, keeping the title and
            // buttons visible, without stretching short content to full height.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A null or blank prompt hides the Text line entirely.
                automation.prompt?.takeIf { it.isNotBlank() }?.let { DetailLine("Текст", it) }
                // Keeps only the last folder name for both separators: "/home/u/proj/" becomes
                // "proj" and "C:\\work\\app" becomes "app". A blank result becomes null, so the
                // line drops the suffix.
                val folder = automation.directory?.trimEnd('/', '\\')
                    ?.substringAfterLast('/')?.substringAfterLast('\\')?.takeIf { it.isNotBlank() }
                // With a folder the line reads like "…assistant «X» · proj"; without one it ends
                // after the title.
                DetailLine("Где", "В чате с ассистентом «$chatTitle»" + (folder?.let { " · $it" } ?: ""))
                DetailLine("Повтор", describeSchedule(automation.schedule))
                DetailLine(
                    "Когда",
                    if (automation.enabled) {
                        // A paused repeat shows the pause text whatever nextRunAt holds; an
                        // enabled one with no describable next run gets the "not scheduled" text.
                        describeNextRun(automation.nextRunAt)?.let { "Следующий запуск: $it" } ?: "Следующий запуск не назначен"
                    } else "На паузе",
                )
            }
            // Delete goes through the confirmation first; edit and run-now call straight through,
            // and ScheduleView closes the sheet before forwarding them.
            DetailButtons(
                "Редактировать" to onEdit,
                "Запустить сейчас" to onRunNow,
                "Удалить" to { confirmDelete = true },
            )
        }
    }
}

/** Подпись и строка детали (лейбл-значение). */
@Composable
private fun DetailLine(label: String, value: String) {
    // The label is small and in a muted colour above a larger value, so each detail reads as a
    // caption and its content.
    Column(verticalArrangement = Arrangement.Top) {
        AppText(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        AppText(value, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Тело «Запланировано»: повторы (строка с переключателем; тап → экран деталей),
 * ночной запуск, отложенные сообщения и последние срабатывания.
 */
@Composable
fun ScheduleView(
    title: String,
    automations: List<HappierClient.Automation>?,
    runs: List<Pair<HappierClient.Automation, HappierClient.AutomationRun>>,
    waiting: List<ScheduledRow>,
    error: String?,
    onClose: () -> Unit,
    onToggle: (HappierClient.Automation, Boolean) -> Unit,
    onRunNow: (HappierClient.Automation) -> Unit,
    onDelete: (HappierClient.Automation) -> Unit,
    onEdit: (HappierClient.Automation) -> Unit,
    onAdd: () -> Unit,
    notice: String? = null,
    /** id повтора, карточка которого открыта сразу. */
    startViewingId: String? = null,
    /** Встроено в экран диалога: без своего заголовка и прокрутки. */
    inline: Boolean = false,
    /** Описание ночного запуска — группа «Ночью». */
    night: String? = null,
    onNight: (() -> Unit)? = null,
) {
    // Активный повтор, чью карточку открыли (тап по строке) → обычный sheet деталей.
    var viewing by remember { mutableStateOf(startViewingId) }
    // The id is looked up in the current list on every recomposition. A startViewingId therefore
    // opens its sheet once the list loads, and no sheet shows for an id that is no longer in the
    // list.
    automations?.firstOrNull { it.id == viewing }?.let { a ->
        ScheduleDetailSheet(
            automation = a,
            chatTitle = title,
            onDismiss = { viewing = null },
            onRunNow = { viewing = null; onRunNow(a) },
            onEdit = { viewing = null; onEdit(a) },
            onDelete = { viewing = null; onDelete(a) },
        )
    }

    // Inline, the host screen provides scrolling and padding. Otherwise this column fills the
    // space, clears the status bar and scrolls on its own.
    Column(
        modifier = if (inline) Modifier.fillMaxWidth() else Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(if (inline) 6.dp else 16.dp),
    ) {
        // The header with its close button appears only in panel mode; inline hosts have their own
        // title.
        if (!inline) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    AppText("Запланировано", style = MaterialTheme.typography.titleLarge)
                    AppText(
                        "С ассистентом «$title»",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, "Закрыть") }
            }
        }
        error?.let { Notice(it, true) }

        notice?.let { Hint(it) }

        Group {
            when {
                // null and empty are told apart so that loading is not mistaken for "none yet".
                automations == null -> ItemRow("Загружаю…", icon = Icons.Outlined.EventRepeat, leadingHue = Hue.Amber)
                automations.isEmpty() -> ItemRow(
                    "Пока нет",
                    "Попросите ассистента: «напоминай мне каждый вечер…» — или добавьте сами",
                    Icons.Outlined.EventRepeat,
                    leadingHue = Hue.Amber,
                )
                else -> automations.forEach { a ->
                    val status = if (a.enabled) {
                        // Subtitle suffix: " · next …" when enabled with a describable next run,
                        // nothing when enabled without one, and the pause text when disabled. The
                        // schedule description is lowercased at its first letter so the subtitle
                        // reads as one phrase.
                        describeNextRun(a.nextRunAt)?.let { " · следующий $it" } ?: ""
                    } else " · на паузе"
                    // Icon and colour depend on the repeat kind; see scheduleLook.
                    val (icon, hue) = scheduleLook(a.schedule)
                    ItemRow(
                        a.name,
                        describeSchedule(a.schedule).replaceFirstChar { it.lowercase() } + status,
                        icon,
                        trailing = { Switch(a.enabled, { en -> onToggle(a, en) }) },
                        leadingHue = hue,
                        onClick = { viewing = a.id },
                    )
                }
            }
            // The add row is shown in every state, including while loading and after an error.
            ActionRow("Добавить расписание", Icons.Outlined.Add, onClick = onAdd)
        }

        // Ночной запуск: с onNight строка ведёт в «Сон», иначе — просто подпись.
        night?.let { time ->
            Group("Ночью") {
                // Without onNight there is nowhere to navigate, so a plain row points the user to
                // the sleep screen instead.
                if (onNight != null) {
                    NavRow(
                        "Сон и обновление памяти",
                        "Каждую ночь: $time · одно время для всех ассистентов",
                        Icons.Outlined.Bedtime,
                        leadingHue = Hue.Blue,
                        onClick = onNight,
                    )
                } else {
                    ItemRow(
                        "Сон и обновление памяти",
                        "Каждую ночь: $time · время — в «Сон»",
                        Icons.Outlined.Bedtime,
                        leadingHue = Hue.Blue,
                    )
                }
            }
        }

        // Hidden when there are no rows, including when a caller passes an empty waiting list.
        if (waiting.isNotEmpty()) {
            Group("Сообщения на время") { waiting.forEach { ScheduledCard(it) } }
        }

        if (runs.isNotEmpty()) {
            Group {
                JournalRow(
                    entries = runs.map { (a, r) ->
                        val late = SchedulePanel.lateText(r.scheduledAt, r.startedAt)
                        // queued and claimed share one label; any unknown state is shown as its
                        // raw string; failure details are cut to 60 characters.
                        val note: String? = when (r.state) {
                            "failed" -> "не получилось" + (r.errorMessage?.let { ": ${it.take(60)}" } ?: "")
                            "succeeded" -> null // успех — без пометки
                            "queued", "claimed" -> "ждёт компьютер"
                            "running" -> "идёт"
                            "cancelled" -> "отменено"
                            else -> r.state
                        }
                        JournalEntry(
                            a.name,
                            listOfNotNull(SchedulePanel.runDay(r.scheduledAt), note, late).joinToString(" · "),
                        )
                    },
                    title = "Последние срабатывания",
                    empty = "Последние срабатывания",
                )
            }
        }
    }
}

/** Иконка и тон повтора по виду расписания. */
private fun scheduleLook(s: HappierClient.Schedule): Pair<ImageVector, Hue> = when (ScheduleForm.from(s).repeat) {
    // Being an expression, this when must cover every Repeat value, so a new Repeat value needs a
    // branch here. Daily and Weekdays share the sun icon, and Cron reuses the repeat icon also
    // used in the empty-list rows.
    Repeat.Daily, Repeat.Weekdays -> Icons.Outlined.WbSunny to Hue.Amber
    Repeat.Weekly -> Icons.AutoMirrored.Outlined.EventNote to Hue.Violet
    Repeat.Hours -> Icons.Outlined.Schedule to Hue.Blue
    Repeat.Manual -> Icons.Outlined.PlayArrow to Hue.Grey
    Repeat.Cron -> Icons.Outlined.EventRepeat to Hue.Amber
}
