/*
 * Shows and edits an assistant's context settings. It reads account settings, sessions and
 * machines from the client, measures the conversation size from the session transcript, and asks
 * the machine for its refresh limit while the machine is online. Edits go into a local draft: the
 * switches save at once through saveDraft, while the refresh threshold and the compaction row call
 * the suspend save, which parses the draft and writes the entry under the assistant's key. The
 * notices about disabled compaction, an unreachable refresh and an old runner all open one shared
 * warning dialog. CompactRow keeps its own text fields and sheet and passes the finished draft
 * back through onSave.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.findModel
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.EditValueRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.InfoRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SheetOrPage
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.TextButton

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Лист «Контекст» ассистента: текущий размер разговора, обновление ZenmeRex и сжатие Claude.
 */
@Composable
fun AssistantContextSheet(
    client: HappierClient,
    assistant: Assistants.Assistant,
    onDismiss: () -> Unit,
    startDraft: AssistantContext.Draft? = null,
    /** Начальный лимит обновления с компьютера в токенах, пока компьютер не ответил. */
    previewMachineTokens: Long? = null,
    inline: Boolean = false,
) {
    // The three flows are collected so the sheet recomposes whenever settings, sessions or machine
    // status change.
    val settings by client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    val machines by client.machines.collectAsState()
    // Ключ записи контекста есть только у ассистента с компьютером.
    val key = Assistants.avatarKey(assistant.session)
        ?.takeIf { !assistant.session.machineId.isNullOrBlank() }
    // Prefers the live session from the client over the copy held by assistant, so the agent,
    // models and runner build are current. It falls back to that copy when the map has no such id.
    val session = sessions[assistant.session.id] ?: assistant.session
    // Лимит с компьютера запрашиваем, только когда компьютер в сети.
    val machineActive = assistant.session.machineId?.let { machines[it] }?.active == true

    // Without a key the entry is still read for display, but save throws and the reset button
    // stays disabled, so nothing is written.
    val stored = AssistantContext.entryOf(settings, key ?: "")
    // Запись на момент открытия: начальный черновик действует, пока она не изменилась.
    val openedWith = remember(key) { stored }
    // Черновик пересоздаётся при смене ключа или сохранённой записи.
    var draft by remember(key, stored) {
        // startDraft applies only while the stored entry still equals openedWith. Once a save
        // changes the stored entry, this remember is keyed anew and the draft is rebuilt from the
        // saved entry by draftOf.
        mutableStateOf(startDraft?.takeIf { stored == openedWith } ?: AssistantContext.draftOf(stored))
    }
    // Сохранено ли последнее изменение — от этого зависит подпись под кнопками.
    var justSaved by remember(key) { mutableStateOf(false) }
    // Ошибка последнего сохранения.
    var saveError by remember(key) { mutableStateOf<String?>(null) }
    // Disables the switches, the reset and apply buttons, and dismissal. The EditValueRow and
    // CompactRow paths call save directly and do not set it.
    var saving by remember(key) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Транскрипт — источник размера контекста. В предпросмотре с уже загруженным транскриптом
    // сессию не открываем.
    val transcript by client.transcript(session.id).collectAsState()
    // Keyed on session.id. The session is opened in a coroutine, and onDispose closes it only if
    // this effect opened it, so each open is matched by one close. In preview mode with an already
    // loaded transcript, nothing is opened or closed.
    DisposableEffect(session.id) {
        val open = !(client.isPreview() && client.transcript(session.id).value.loaded)
        if (open) {
            scope.launch { client.openSession(session.id) }
        }
        onDispose { if (open) client.closeSession(session.id) }
    }
    val measureSince = ContextRefresh.measureSince(session)
    // Recomputed only when the rows, the agent or the measuring start point change. contextOf
    // receives the rows as a list together with measureSince.
    val measure = remember(transcript.rows, session.agent, measureSince) {
        ChatNormalizer.contextOf(transcript.rows.values.toList(), session.agent, measureSince)
    }
    // Null when there is no measure; sizeText then receives null for the current size.
    val measuredTokens: Long? = measure?.tokens
    // Лимит обновления со стороны компьютера. Пока компьютер не ответил — начальное значение;
    // если запрос не удался или лимита нет, значение остаётся прежним.
    var machineTokens by remember(session.machineId) { mutableStateOf(previewMachineTokens) }
    // Re-runs when the machine id or its online state changes. It returns early with no machine or
    // while offline. A thrown error or a non-Ok status leaves machineTokens unchanged, and only a
    // non-null contextRefreshTokens replaces it.
    LaunchedEffect(session.machineId, machineActive) {
        val machineId = session.machineId ?: return@LaunchedEffect
        if (!machineActive) return@LaunchedEffect
        val status = runCatching { NodeModules.status(client, machineId) }.getOrNull()
        (status as? NodeModules.Status.Ok)
            ?.contextRefreshTokens?.let { machineTokens = it }
    }
    // Окно модели: из замера, иначе из описания модели сессии.
    val windowTokens = measure?.window
        ?: session.models.findModel(session.appliedModelId ?: session.currentModelId)?.contextWindow
    // Shown below the threshold row only when refresh is on and this text is not null.
    val appliedText = AssistantContext.appliedRefreshText(ContextRefresh.limit(session))
    // For codex sessions, the Claude compaction group and both compaction notices are hidden.
    val notCodex = session.agent != AgentKind.codex
    val busy = saving

    // The text of the warning dialog; null hides the dialog. The notice actions set it, and both
    // dismiss paths clear it.
    var warning by remember { mutableStateOf<String?>(null) }
    warning?.let { text ->
        AlertDialog(
            onDismissRequest = { warning = null },
            confirmButton = { TextButton(onClick = { warning = null }) { AppText("Понятно") } },
            text = { AppText(text) },
        )
    }

    // Лимит с компьютера в тысячах токенов; 500, если он неизвестен.
    val refreshLimitK = machineTokens?.takeIf { it > 0 }?.let { it / 1000 } ?: 500L

    // Разбирает черновик и сохраняет его на сервере; ошибки разбора и связи — исключением.
    suspend fun save(d: AssistantContext.Draft) {
        // A Bad parse throws its first error message. saveDraft and CompactRow catch this error
        // and show it instead of crashing.
        val entry = when (val r = AssistantContext.parse(d)) {
            is AssistantContext.Parsed.Ok -> r.entry
            is AssistantContext.Parsed.Bad -> throw IllegalArgumentException(r.errors.values.first())
        }
        // A missing key throws before anything is written. draft and justSaved change only after
        // the write returns normally.
        client.setAssistantContext(key ?: error("Ассистент без компьютера"), entry)
        draft = d
        justSaved = true
    }
    // Ошибка сохранения показывается под кнопками, а не выбрасывается.
    fun saveDraft(d: AssistantContext.Draft) {
        // saving is set before the launch, so the controls disable on the next frame. It is reset
        // inside the coroutine after both success and failure.
        saving = true
        saveError = null
        scope.launch {
            runCatching { save(d) }
                .onFailure { saveError = ErrorText.of(it, "нет связи с сервером") }
            saving = false
        }
    }

    // Dismissal is ignored while a switch save or a reset is in flight.
    SheetOrPage(
        inline = inline,
        onDismiss = { if (!busy) onDismiss() },
        header = { AssistantSheetTitle(assistant, "Контекст · ${assistant.name}") },
    ) {
        Group {
            InfoRow("Размер сейчас", AssistantContext.sizeText(measuredTokens, windowTokens))
            // The window row appears only when the window is known from the measure or from the
            // session's model.
            windowTokens?.let {
                RowDivider()
                InfoRow("Окно модели", AssistantContext.tokensText(it))
            }
        }
        Group("Обновление ZenmeRex") {
            // Each toggle saves a copy of the draft with only refreshOn changed. The local draft
            // updates only once the save succeeds.
            SwitchRow(
                "Обновлять разговор",
                "Когда он станет длинным",
                draft.refreshOn,
                enabled = !busy,
                onCheckedChange = { on -> saveDraft(draft.copy(refreshOn = on)) },
            )
            if (draft.refreshOn) {
                // The check reuses parse on a candidate draft and reports only the RefreshTokens
                // error. For a blank value the row shows the machine limit: with machineTokens
                // 300000 it shows «Как на компьютере · 300 тыс.», and with no limit it shows 500.
                EditValueRow(
                    "Когда обновлять",
                    draft.refreshK,
                    { v -> save(draft.copy(refreshK = v)) },
                    shown = { v -> (if (v.isBlank()) "Как на компьютере · $refreshLimitK" else v) + " тыс." },
                    placeholder = "",
                    check = { v ->
                        (AssistantContext.parse(draft.copy(refreshK = v)) as? AssistantContext.Parsed.Bad)
                            ?.errors?.get(AssistantContext.Field.RefreshTokens)
                    },
                    label = "Тысяч токенов",
                    number = true,
                    hint = "От 100 до 1000. Пусто — как на компьютере ассистента.",
                )
            }
            if (draft.refreshOn && appliedText != null) {
                RowDivider()
                InfoRow("На самом деле", appliedText)
            }
        }
        // The refresh journal is shown for every agent, unlike the compaction group below it.
        AssistantRefreshJournal(session)
        if (notCodex) {
            Group("Сжатие Claude") {
                SwitchRow(
                    "Сжимать разговор",
                    "Встроенное автосжатие Claude Code",
                    draft.compactOn,
                    enabled = !busy,
                    onCheckedChange = { on -> saveDraft(draft.copy(compactOn = on)) },
                )
                if (draft.compactOn) {
                    // CompactRow saves through the same save, so a failed parse or write reaches
                    // its own error text.
                    CompactRow(draft, windowTokens) { next -> save(next) }
                    // The trigger estimate appears only when the whole draft parses and
                    // claudeTrigger returns a value.
                    val entry = (AssistantContext.parse(draft) as? AssistantContext.Parsed.Ok)?.entry
                    if (entry != null) {
                        AssistantContext.claudeTrigger(entry.compactWindow, entry.compactPct, windowTokens)?.let {
                            InfoRow("Сожмёт примерно при", AssistantContext.tokensText(it))
                        }
                    }
                }
            }
        }
        // Computed for every agent but shown only for non-codex ones. Its first and second values
        // go to the warning text. The no-compaction notice takes precedence when both apply.
        val unreachable = AssistantContext.unreachableRefresh(draft, windowTokens)
        if (notCodex) {
            if (AssistantContext.noCompaction(draft)) {
                Notice(
                    "Сжатие и обновление выключены",
                    true,
                    "Подробнее",
                    onAction = { warning = AssistantContext.noCompactionWarning(windowTokens) },
                )
            } else if (unreachable != null) {
                Notice(
                    "Обновление не успеет сработать",
                    true,
                    "Подробнее",
                    onAction = {
                        warning = AssistantContext.unreachableRefreshWarning(unreachable.first, unreachable.second)
                    },
                )
            }
        }
        // Checked for every agent. The dialog names the runner build that the session reports.
        if (AssistantContext.runnerTooOld(session.runnerBuild)) {
            Notice(
                "Ассистент на старой версии ZenmeRex",
                actionLabel = "Подробнее",
                onAction = {
                    warning = "Ассистент идёт на версии ZenmeRex ${session.runnerBuild}: она ещё не знает этих настроек и их не применит. «Применить сейчас» запустит его на версии, которая стоит на компьютере; если и там старая — обновите ZenmeRex на компьютере."
                },
            )
        }
        // Taken from the composition. When no restart action is provided, the apply button is not
        // shown.
        val restart = LocalAssistantRestart.current
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton(
                "Вернуть по умолчанию",
                {
                    // The reset writes a default Entry. The draft is not set here: the stored
                    // entry changes, so the draft is rebuilt through its remember keys.
                    saving = true
                    saveError = null
                    scope.launch {
                        runCatching {
                            client.setAssistantContext(key ?: error("Ассистент без компьютера"), AssistantContext.Entry())
                        }
                            .onSuccess { justSaved = true }
                            .onFailure { saveError = ErrorText.of(it, "нет связи с сервером") }
                        saving = false
                    }
                },
                Modifier.weight(1f),
                ButtonKind.Secondary,
                enabled = !busy && key != null && stored != AssistantContext.Entry(),
            )
            if (restart != null) {
                PillButton(
                    "Применить сейчас",
                    { restart() },
                    Modifier.weight(1f),
                    enabled = !busy,
                )
            }
        }
        // justSaved is remembered per key and is never cleared, so after one successful save the
        // note keeps mentioning «Применить сейчас».
        AppText(
            if (justSaved) {
                "Сохранено — применится при следующем запуске или по «Применить сейчас»."
            } else {
                "Изменения применятся при следующем запуске ассистента."
            },
            Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Set by a failed switch save or a failed reset, and cleared when the next of either
        // starts.
        saveError?.let {
            AppText(
                "Не получилось: $it",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Shows a summary row for the compaction settings and, on tap, a sheet with the percent and window
 * fields. Each field is validated with AssistantContext.parse, and the whole draft is passed to
 * onSave; the sheet closes only if onSave succeeds.
 */
@Composable
private fun CompactRow(
    draft: AssistantContext.Draft,
    modelWindow: Long?,
    onSave: suspend (AssistantContext.Draft) -> Unit,
) {
    var sheetOpen by remember { mutableStateOf(false) }
    // A short message under the row title. The effect above clears it three seconds after it is
    // set.
    var said by remember { mutableStateOf<String?>(null) }
    // Сообщение у строки гаснет через три секунды.
    LaunchedEffect(said) { if (said != null) { delay(3_000); said = null } }
    // Builds the value text from the non-blank fields. For example, pct "80" alone gives «При 80
    // %», windowK "200" alone gives «Окно 200 тыс.», both together give «При 80 % · окно 200
    // тыс.», and both blank gives «По умолчанию».
    val summary = listOfNotNull(
        draft.pct.takeIf { it.isNotBlank() }?.let { "При $it\u00a0%" },
        draft.windowK.takeIf { it.isNotBlank() }?.let { "${if (draft.pct.isBlank()) "Окно" else "окно"} $it тыс." },
    ).joinToString(" · ").ifEmpty { "По умолчанию" }
    NavRow(title = "Когда сжимать", subtitle = said, value = summary, onClick = { sheetOpen = true })
    // The early return keeps the state below out of composition while the sheet is closed, so each
    // opening starts the fields afresh from draft.
    if (!sheetOpen) return
    var pctText by remember { mutableStateOf(draft.pct) }
    var windowText by remember { mutableStateOf(draft.windowK) }
    var busy by remember { mutableStateOf(false) }
    var validationError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // This candidate draft drives the validation, the unsaved-changes guard and the value passed
    // to onSave.
    val currentDraft = draft.copy(pct = pctText.trim(), windowK = windowText.trim())
    val parsed = AssistantContext.parse(currentDraft)
    val errors = (parsed as? AssistantContext.Parsed.Bad)?.errors.orEmpty()
    // guarded is true only when a field differs from the saved draft. Closing is ignored while a
    // save runs.
    AdaptiveSheet(
        onDismiss = { if (!busy) sheetOpen = false },
        guarded = currentDraft != draft,
        content = {
            Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                AppText("Когда сжимать", style = MaterialTheme.typography.titleLarge)
                AppTextField(
                    value = pctText,
                    onValueChange = { raw -> pctText = raw.filter { ch -> ch.isDigit() }.take(3); validationError = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { AppText("При") },
                    placeholder = { AppText("1‑100") },
                    supportingText = { AppText(errors[AssistantContext.Field.CompactPct] ?: "От 1 до 100; чем меньше, тем раньше.") },
                    isError = errors.containsKey(AssistantContext.Field.CompactPct),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                AppTextField(
                    value = windowText,
                    onValueChange = { raw -> windowText = raw.filter { ch -> ch.isDigit() }.take(4); validationError = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { AppText("Окно") },
                    placeholder = { AppText(if (modelWindow == null) "окно модели" else "окно модели · ${modelWindow / 1000}") },
                    supportingText = { AppText(errors[AssistantContext.Field.CompactWindow] ?: "От 100 до 1000.") },
                    isError = errors.containsKey(AssistantContext.Field.CompactWindow),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                validationError?.let { AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Clears both fields without saving. The defaults are written only when
                    // «Сохранить» is pressed.
                    PillButton(
                        "Сбросить к умолчанию",
                        { pctText = ""; windowText = "" },
                        Modifier.weight(1f),
                        ButtonKind.Secondary,
                        enabled = !busy,
                    )
                    // Disabled while any field has a parse error, so onSave only receives drafts
                    // that parse here.
                    PillButton(
                        if (busy) "Сохраняю…" else "Сохранить",
                        {
                            busy = true
                            scope.launch {
                                // On success the sheet closes and «Сохранено» appears under the
                                // row. On failure the error text appears above the buttons and the
                                // sheet stays open.
                                runCatching { onSave(currentDraft) }
                                    .onSuccess {
                                        said = "Сохранено"
                                        sheetOpen = false
                                    }
                                    .onFailure { validationError = ErrorText.of(it, "нет связи с сервером") }
                                // Reset after either outcome so the buttons work again after a
                                // failure.
                                busy = false
                            }
                        },
                        Modifier.weight(1f),
                        enabled = !busy && errors.isEmpty(),
                    )
                }
            }
        },
    )
}
