/*
 * Builds the Compose memory page for an assistant, a one-line memory summary, a sleep row, and a
 * controls object that keeps memory status up to date. rememberAssistantMemoryControls keeps one
 * AssistantMemoryControls per sessionId and runs an effect that reads memory status, enables
 * memory and then polls. The page and the summary read that same object through c: state,
 * indexError, pendingMode, busy, changed and failed. sessionId is the avatar key only when
 * a.session has a non-blank machineId. When it is null, the session-specific rows, sheets and
 * loads are skipped.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.assistants.AssistantSleepTime
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.NightLog
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AssistantMemorySettings
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionItemRow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.RowActionProgress
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SheetOrPage
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.memory.AssistantAreasSheet
import com.zenmerex.app.ui.memory.LocalMemoryNav

import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Returns the controls object that assistantMemorySummary and AssistantMemoryPage take as c. While
 * the machine is online and nothing is busy, it first reads memory status once. If memory search
 * is on and supported, it calls ensureEnabled and then polls the status every 3 seconds until the
 * effect is cancelled.
 */
@Composable
fun rememberAssistantMemoryControls(
    client: HappierClient,
    a: Assistants.Assistant,
    session: SessionInfo,
    held: Boolean,
): AssistantMemoryControls {
    val settings by client.accountSettings.collectAsState()
    val machines by client.machines.collectAsState()
    val avatarKey = Assistants.avatarKey(a.session)
    // A null or blank machineId gives a null sessionId, so an assistant without a machine never
    // gets a session-specific key.
    val sessionId = avatarKey.takeIf { !a.session.machineId.isNullOrBlank() }
    val machineId = a.session.machineId
    val scope = rememberCoroutineScope()
    // Keyed on sessionId, so a new key creates a fresh controls object and drops the old state and
    // errors. The scope follows this composition.
    val controls = remember(sessionId) { AssistantMemoryControls(scope) }
    val saved = Assistants.memoryModeOf(settings, a.session)
    val machine = machineId?.let { machines[it] }
    val online = machine?.active == true
    // held comes from the caller and counts as busy, so outside work also pauses the status
    // effect.
    val busy = controls.busy || held
    // Any key change cancels the running effect and starts it again. Bumping controls.retry forces
    // a rerun, and turning busy cancels the polling loop because the rerun returns at once.
    LaunchedEffect(sessionId, saved, online, controls.retry, busy) {
        if (busy || machineId == null || !online) return@LaunchedEffect
        // Clears the previous error before each fresh attempt, so a recovered machine stops
        // showing the old message.
        controls.indexError = null
        // CancellationException is rethrown so that cancelling the effect is not shown as an
        // error. Other failures become a message with a fallback text.
        val processed = runCatching { client.memoryStatus(machineId) }
            .onFailure { if (it is CancellationException) throw it; controls.indexError = ErrorText.of(it, "компьютер не ответил") }
            .getOrNull()
        // Assigned even when the read failed, so a stale status is replaced by null rather than
        // kept.
        controls.state = processed
        // No enabling or polling when status is missing, the saved mode is Off, or the machine
        // lacks assistant scopes.
        if (processed == null || saved == Assistants.MemoryMode.Off || !processed.assistantScopesSupported) {
            return@LaunchedEffect
        }
        // A successful ensureEnabled result replaces state at once, before the first poll.
        runCatching { AssistantMemorySettings.ensureEnabled(client, machineId) }
            .onSuccess { controls.state = it }
            .onFailure { controls.indexError = ErrorText.of(it, "компьютер не ответил") }
        // Пока эффект жив, раз в 3 секунды обновляем состояние памяти.
        while (isActive) { delay(3_000); runCatching { client.memoryStatus(machineId) }
            .onSuccess { controls.state = it; controls.indexError = null }
            .onFailure { controls.indexError = ErrorText.of(it, "компьютер не ответил") }
        }
    }
    return controls
}

/** Короткая сводка настроек памяти ассистента. */
@Composable
fun assistantMemorySummary(
    client: HappierClient,
    a: Assistants.Assistant,
    c: AssistantMemoryControls,
): String {
    val settings by client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    val avatarKey = Assistants.avatarKey(a.session)
    val sessionId = avatarKey.takeIf { !a.session.machineId.isNullOrBlank() }
    // Prefers the newest copy of the session from client.sessions and falls back to a.session when
    // the map has no entry.
    val live = sessions[a.session.id] ?: a.session
    val running = AssistantMemoryEngine.runningOf(live)
    // pendingMode wins over the saved mode, so the summary shows a choice that is still being
    // applied. Without a sessionId, recall counts as off and the action check as ActionCheck.Off.
    return AssistantMemoryEngine.summary(
        running,
        c.pendingMode ?: Assistants.memoryModeOf(settings, a.session),
        sessionId != null && AssistantMemoryEngine.recallOf(settings, sessionId),
        if (sessionId == null) AssistantMemoryEngine.ActionCheck.Off
        else AssistantMemoryEngine.actionCheckOf(settings, sessionId),
    )
}

/** Страница памяти: поиск по прошлому и области общей памяти. */
@Composable
fun AssistantMemoryPage(
    client: HappierClient,
    a: Assistants.Assistant,
    session: SessionInfo,
    c: AssistantMemoryControls,
    held: Boolean,
    inline: Boolean = false,
    onSleep: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    val settings by client.accountSettings.collectAsState()
    val machines by client.machines.collectAsState()
    val avatarKey = Assistants.avatarKey(a.session)
    val sessionId = avatarKey.takeIf { !a.session.machineId.isNullOrBlank() }
    val machineInfo = a.session.machineId?.let { machines[it] }
    val machineActive = machineInfo?.active == true
    val mode =
        c.pendingMode ?: Assistants.memoryModeOf(settings, a.session)
    // The engine is read from the session parameter, not from the client.sessions copy that the
    // summary uses.
    val running = AssistantMemoryEngine.runningOf(session)
    val busy = c.busy || held
    // A non-null value shows AssistantActionSheet, and closing the sheet sets it back to null.
    // Like the states below, it resets when sessionId changes.
    var pendingArea by remember(sessionId) { mutableStateOf<AssistantAction?>(null) }
    pendingArea?.let { action ->
        AssistantActionSheet(client, a, action) { pendingArea = null }
    }
    // null means not loaded yet. An empty list means nothing is readable or the machine gave an
    // expected refusal.
    var shared by remember(sessionId) { mutableStateOf<List<MemoryBlocks.Block>?>(null) }
    var openArea by remember(sessionId) { mutableStateOf<MemoryBlocks.Block?>(null) }
    var sharedError by remember(sessionId) { mutableStateOf<String?>(null) }
    // Retry increments this counter only to restart the loading effect below.
    var refresh by remember(sessionId) { mutableIntStateOf(0) }
    val sharedLive = machineActive
    LaunchedEffect(sessionId, sharedLive, refresh) {
        if (sessionId == null || !sharedLive) return@LaunchedEffect
        val machine = a.session.machineId ?: return@LaunchedEffect
        // Keeps only the blocks where readBy(sessionId) holds, so the list shows what this
        // assistant can read.
        runCatching { MemoryBlocks.list(client, machine).filter { it.readBy(sessionId) } }
            .onSuccess { all ->
                shared = all
                sharedError = null
            }
            .onFailure { e ->
                // Ожидаемый для этого компьютера отказ показываем как пустую общую память.
                val ordinary = MemoryBlocks.silent(client.machines.value[machine], e)
                // Only an expected refusal empties the list. Any other failure keeps the last
                // loaded blocks while the error is shown.
                if (ordinary) shared = emptyList()
                // A Connectome.Failed message is shown as it stands. Other errors go through
                // ErrorText with a fallback.
                sharedError =
                    if (ordinary) null
                    else (e as? Connectome.Failed)?.message ?: ErrorText.of(
                        e,
                        "компьютер не ответил",
                    )
            }
    }
    openArea?.let { block ->
        if (sessionId != null) {
            // The sheet needs a sessionId. Closing it clears openArea, and a saved block replaces
            // its entry by id.
            AssistantAreasSheet(
                client,
                block,
                sessionId,
                a.name,
                { openArea = null },
            ) { updated ->
                // Сохранённый блок подменяет прежний в списке.
                shared = shared?.map { if (it.id == updated.id) updated else it }
            }
        }
    }
    // Dismissal is ignored while busy, so the page cannot close in the middle of a save or mode
    // change.
    SheetOrPage(inline, { if (!busy) onDismiss() }, { AssistantSheetTitle(a, "Память · ${a.name}") }) {
        Group {
            NavRow(
                "Блокнот фактов",
                if (running == AssistantMemoryEngine.Engine.V2) "Что ${a.name} помнит — поиск, правка, удаление"
                else "Что ассистент помнит о вас",
                Icons.Outlined.StickyNote2,
                tone = Hue.Amber,
                onClick = { pendingArea = AssistantAction.Memory },
            )
            // The rules-and-tasks row exists only for the V2 engine, which also changes the
            // subtitle of the notebook row above.
            if (running == AssistantMemoryEngine.Engine.V2) {
                RowDivider(true)
                NavRow(
                    "Правила и дела",
                    "Ваши правила, открытые дела, сводки и свежие факты",
                    Icons.Outlined.Psychology,
                    tone = Hue.Blue,
                    onClick = { pendingArea = AssistantAction.MemoryOverview },
                )
            }
            val sphere = Connectome.sphereOf(session)
            val nav = LocalMemoryNav.current
            // The map row needs both a sphere for this session and a memory navigator from the
            // composition.
            if (sphere != null && nav != null) {
                RowDivider(true)
                NavRow(
                    "Коннектом",
                    "Карта того, что ${a.name} помнит",
                    Icons.Outlined.Hub,
                    tone = Hue.Pink,
                    onClick = { nav.openMap(sphere) },
                )
            }
        }
        // The sleep row is shown only for the V2 engine and only when there is a sessionId.
        if (sessionId != null && running == AssistantMemoryEngine.Engine.V2) {
            Group { AssistantSleepRow(client, a, onSleep) }
        }
        sharedError?.let { error ->
            Notice(
                "Общая память не прочиталась: $error",
                actionLabel = "Повторить",
                onAction = { sharedError = null; refresh++ },
            )
        }
        val blocks = shared.orEmpty()
        // Hidden until blocks load, and also when none are readable.
        if (sessionId != null && blocks.isNotEmpty()) {
            Group(
                title = "Общая память",
                description = "Что ${a.name} видит из вашей общей памяти — темы и ваши области. Здесь же можно собрать свою область, например «Домашнее».",
            ) {
                blocks.forEachIndexed { index, block ->
                    if (index > 0) RowDivider(true)
                    // openWords builds the subtitle, and its first letter is capitalised with
                    // Locale.ROOT so the result does not depend on the device locale.
                    NavRow(
                        "Что видит из «${block.title}»",
                        MemoryBlocks.openWords(
                            block.openTo(sessionId),
                            block.areas,
                            block.sensitive,
                            block.own,
                        ).replaceFirstChar { it.uppercase(Locale.ROOT) },
                        Icons.Outlined.Visibility,
                        onClick = { openArea = block },
                        tone = Hue.Violet,
                    )
                }
            }
        }
        // The switches write through c.save, and each write keys its setting by sessionId.
        if (sessionId != null) {
            val prepareIssue = AssistantMemoryEngine.prepareIssueOf(session)
            MemorySwitchesGroup(
                AssistantMemoryEngine.statusLine(running, prepareIssue),
                AssistantMemoryEngine.recallOf(settings, sessionId),
                { on -> c.save { AssistantMemoryEngine.setRecall(client, sessionId, on) } },
                AssistantMemoryEngine.actionCheckOf(settings, sessionId),
                { item -> c.save { AssistantMemoryEngine.setActionCheck(client, sessionId, item) } },
            )
        }
        Group(description = "Выбор общий для всех ваших устройств.") {
            // A pick is ignored while busy, without a sessionId, or when it equals the current
            // mode. Only a real change reaches c.setMode.
            PickerRow(
                title = "Искать в прошлых разговорах",
                options = Assistants.MemoryMode.entries.map { Option(it, it.title, it.subtitle) },
                selected = mode,
                detail = mode.subtitle,
                icon = Icons.Outlined.History,
                tone = Hue.Blue,
                onSelected = { chosen ->
                    if (!busy && sessionId != null && chosen != mode) {
                        c.setMode(client, a, chosen)
                    }
                },
            )
        }
        // The first matching case wins. For example, if the machine is offline and indexError is
        // also set, the offline text is shown. The progress text appears only when there is no
        // pending change, the machine is online and there is no error.
        if (mode != Assistants.MemoryMode.Off) Hint(
            when {
                c.pendingMode != null -> "Готовлю поиск по прошлым разговорам…"
                !machineActive -> "Компьютер не в сети — память подготовится при подключении"
                c.indexError != null ->
                    "Настройка сохранена, память пока недоступна: ${c.indexError}"
                else -> Assistants.memoryProgress(c.state)
            },
        )
        // The restart button appears only when the menu does not already offer it and
        // LocalAssistantRestart supplies an action.
        if (c.changed) {
            Hint("Выбор сохранён: он заработает после перезапуска ассистента.")
            // Кнопку перезапуска показываем, только если её нет в меню.
            if (!LocalRestartInMenu.current) LocalAssistantRestart.current?.let {
                TextButton(it) { AppText("Перезапустить ассистента") }
            }
        }
        // Compared with == false, so a null state shows no notice.
        if (c.state?.assistantScopesSupported == false) Notice(
            "На этом компьютере старая версия ZenmeRex: выбранная область поиска пока не применяется. Обновите ZenmeRex на компьютере и перезапустите чат ассистента.",
            true,
        )
        c.failed?.let {
            AppText(
                "Не получилось: $it",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A small centred spinner is shown for as long as busy is true, including when held is
        // true.
        if (busy) Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
    }
}

/**
 * Строка «Сон»: время начала и итог текущего сна.
 */
@Composable
fun AssistantSleepRow(
    client: HappierClient,
    a: Assistants.Assistant,
    onSleep: (() -> Unit)?,
) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // The current sleep is looked up from the newest copy of the session together with all
    // sessions in client.sessions.
    val saved = sessions[a.session.id] ?: a.session
    val live = NightLog.currentSleep(saved, sessions.values)
    val time = AssistantSleepTime.start(settings)
    val hhmm = AssistantSleepTime.hhmm(time)
    // The start time always appears. The brief of the current sleep is added after " · " only
    // while a sleep is under way.
    val caption =
        "С $hhmm" + (if (live == null) "" else " · ${NightLog.brief(live)}")
    // With onSleep the row can be tapped. Without it, the same caption is shown as a static
    // ItemRow.
    if (onSleep != null)
        NavRow(
            "Сон",
            null,
            Icons.Outlined.Bedtime,
            caption,
            Hue.Blue,
            onClick = onSleep,
        )
    else ItemRow(
        "Сон",
        caption,
        Icons.Outlined.Bedtime,
        tone = Hue.Blue,
    )
}
