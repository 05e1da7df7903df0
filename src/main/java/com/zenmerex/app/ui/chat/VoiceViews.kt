/*
 * Builds the voice settings screens for chat replies in Compose: a sheet wrapper, one shared
 * content composable split by `VoicePart`, a seed picker, a listen-and-measure group and a
 * video-card picker. `VoiceContent` holds all screen state locally and reloads it through one
 * `reload` counter: any action bumps the counter, which restarts the effect that reads
 * `controller.voiceStatus()` and then the card list. Actions follow one pattern: set `busy` and
 * clear `error`, call the controller in `scope`, then clear `busy` and bump `reload`.
 * `VoicePart.Main` draws a compact group of navigation rows, while every other part draws full
 * model, voice, seed and card sections depending on which part is requested.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.voice.MachineModels
import com.zenmerex.app.core.voice.MachineTts
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.ConfirmRemoveGroup
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowDivider
import kotlinx.coroutines.launch

/** The voice sheet. */
@Composable
fun VoiceSheet(controller: ChatController, platform: ChatPlatform, onDismiss: () -> Unit) {
    // The content column takes the leftover height without forcing it (`fill = false`) and
    // scrolls, so a long voice list stays reachable inside the sheet.
    AdaptiveSheet(onDismiss) {
        AppText("Голос ответов", Modifier.padding(horizontal = 24.dp), style = MaterialTheme.typography.titleLarge)
        Column(
            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) { VoiceContent(controller, platform) }
    }
}

/**
 * Draws one slice of the voice settings chosen by `part`; `onModel`, `onVoices`, `rowsBefore` and
 * `rowsBetween` only matter for the parts that use them (`Main` and `Model`), so the defaults are
 * empty.
 */
@Composable
fun VoiceContent(
    controller: ChatController,
    platform: ChatPlatform,
    part: VoicePart = VoicePart.All,
    onModel: () -> Unit = {},
    onVoices: () -> Unit = {},
    rowsBefore: @Composable () -> Unit = {},
    rowsBetween: @Composable () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Counter keyed into the status effect below; incrementing it cancels any running load and
    // starts a fresh one.
    var reload by remember { mutableIntStateOf(0) }
    // Name of the machine serving the voice, used in messages and footers, with fallbacks where it
    // is null.
    var machine by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf<MachineTts.Status?>(null) }
    var routeNote by remember { mutableStateOf<String?>(null) }
    // Separates "not loaded yet" (status null, not checked: spinner) from "loaded with no status"
    // (status null, checked: a hint to pick a computer).
    var checked by remember { mutableStateOf(false) }
    // The selected voice id falls back to "default" when the controller has none stored.
    var voiceId by remember { mutableStateOf(controller.ttsVoice() ?: "default") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var cards by remember { mutableStateOf<MachineTts.Cards?>(null) }
    // Null when the controller exposes no speaker state; compared below to tell which voice
    // preview is playing.
    val speaker = controller.speakerState?.collectAsState()?.value
    // A route change re-reads the voice status.
    LaunchedEffect(controller) { controller.voiceRouteChanges.collect { reload += 1 } }

    // Keyed on `reload`, so each bump re-reads the status; the result fills machine, status and
    // route note together before `checked` is set.
    LaunchedEffect(reload) {
        val res = controller.voiceStatus()
        machine = res.machine
        status = res.status
        routeNote = res.note
        checked = true
        // While preparing, the effect waits 2 s and bumps `reload`, which restarts it, so the
        // status is polled until it leaves `Preparing`; the early return skips the card fetch on
        // those rounds.
        if (res.status?.state == MachineTts.State.Preparing) {
            // Still preparing: ask again shortly.
            kotlinx.coroutines.delay(2_000)
            reload += 1
            return@LaunchedEffect
        }
        // Cards are fetched whatever the state.
        cards = runCatching { controller.voiceCards() }.getOrNull()
    }

    // The route note shows in every part, before any other content.
    routeNote?.let { Notice(it) }

    val s = status
    // Label of the action that may fix a status that is not ready.
    val action = when {
        s == null -> null
        s.downloadCancelled -> "Скачать снова"
        s.state == MachineTts.State.NoGpu || s.state == MachineTts.State.Failed ->
            "Проверить снова"
        s.state == MachineTts.State.Off -> "Включить голос"
        else -> null
    }
    // Shared by the action rows of both layouts; its branch choice matches the labels of `action`.
    val recheck: () -> Unit = {
        busy = true; error = null
        scope.launch {
            val current = status
            // A cancelled download or `Off` state asks the controller to enable the stack;
            // anything else asks for a recheck. Either call's result is stored straight into
            // `error`, so a null result clears the message.
            error = if (current != null && (current.downloadCancelled || current.state == MachineTts.State.Off)) {
                controller.controlStack("enable")
            } else controller.recheckVoice()
            busy = false; reload += 1
        }
    }
    when (part) {
        VoicePart.Main -> {
            // A non-ready status explains itself; with no status after a finished check, the hint
            // appears only when no route note already explains the situation.
            if (s != null && s.state != MachineTts.State.Ready) {
                Notice(MachineTts.message(s, machine ?: "компьютер"))
            } else if (s == null && checked && routeNote == null) {
                Notice("Выберите компьютер для голоса в настройках «Голос и речь».")
            }
            Group {
                rowsBefore()
                if (s != null && s.state == MachineTts.State.Ready) {
                    // Shows the selected model's name, falling back to the first model when the
                    // selected id is not in the list; with an empty list the row has no value.
                    val aliasModel = s.models.firstOrNull { it.id == s.model } ?: s.models.firstOrNull()
                    NavRow(
                        title = "Модель голоса",
                        leadingIcon = Icons.Outlined.GraphicEq,
                        value = aliasModel?.name,
                        hue = Hue.Pink,
                        onClick = onModel,
                    )
                } else {
                    // With no usable action, for example while preparing, the group shows no
                    // action row at all.
                    action?.let { lbl ->
                        ActionRow(lbl, Icons.Outlined.Refresh, enabled = !busy, onClick = recheck)
                    }
                }
                rowsBetween()
                // Cards are shown only when the list is non-empty.
                cards?.takeIf { it.list.isNotEmpty() }?.let { availableCards ->
                    CardRow(availableCards) { p ->
                        busy = true; error = null
                        scope.launch {
                            // The callback from `cardsBusy` copies its status, busy flag and error
                            // into local state and bumps `reload`.
                            cardsBusy(controller, p, availableCards) { s2, b, e ->
                                status = s2; busy = b; error = e; reload += 1
                                controller.refreshVoice()
                            }
                            controller.refreshVoice()
                        }
                    }
                }
            }
            if (busy) CircularProgressIndicator(Modifier.size(20.dp))
            error?.let { Notice(it, isError = true) }
        }

        else -> {
            // Three cases: checked with no status, still loading, and loaded but not ready; only a
            // ready status reaches the full settings.
            if (s == null && checked) {
                if (routeNote == null) {
                    Notice("Выберите компьютер для голоса в настройках «Голос и речь».")
                }
            } else if (s == null) {
                CircularProgressIndicator(Modifier.size(24.dp))
            } else if (s.state != MachineTts.State.Ready) {
                Notice(MachineTts.message(s, machine ?: "компьютер"))
                action?.let { lbl ->
                    Group { ActionRow(lbl, Icons.Outlined.Refresh, enabled = !busy, onClick = recheck) }
                }
            } else {
                if (part == VoicePart.All) {
                    // Null parts are dropped before joining, so a machine "A" with no device from
                    // `runsOn` shows just "Голос: A".
                    val loc = listOfNotNull(machine, MachineTts.runsOn(s)).joinToString(" · ")
                    AppText("Голос: $loc", Modifier.padding(horizontal = 8.dp), MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                }
                // Runs one model-settings call with the busy flag on, then re-reads the status.
                val change: (suspend () -> Unit) -> Unit = { call ->
                    busy = true; error = null
                    scope.launch {
                        // Any exception turns into the error notice, using a fixed text when its
                        // message is null; `busy` and the reload run after both outcomes.
                        try { call() }
                        catch (e: Exception) { error = e.message ?: "Не получилось изменить модель" }
                        busy = false; reload += 1
                    }
                }
                // `All` and `Model` show model settings; each callback goes through `change`, so
                // only one busy flag guards all model edits.
                if (part == VoicePart.All || part == VoicePart.Model) {
                    ModelSettings(
                        title = "Модель голоса",
                        models = s.models,
                        selected = s.model,
                        speaking = s.speaking,
                        enabled = !busy,
                        onPick = { m -> change { controller.setVoiceModel(m) } },
                        onValues = { m, v -> change { controller.setVoiceModelParams(m, v) } },
                        onReset = { m -> change { controller.setVoiceModelParams(m, null, true) } },
                        onRemove = { m -> change { controller.removeVoiceModel(m) } },
                    ) { m -> ListenGroup(controller, voiceId, m, s.models) }
                }
                // Only the `Model` part links to the voice list; `All` shows the list itself
                // below.
                if (part == VoicePart.Model) Group {
                    val current = s.voices.firstOrNull { it.id == voiceId }
                    NavRow("Голос", leadingIcon = Icons.Outlined.RecordVoiceOver, value = current?.name, hue = Hue.Pink, onClick = onVoices)
                }
                // Held inside the ready branch, so a pending deletion is forgotten if the status
                // stops being ready.
                var pendingDelete by remember { mutableStateOf<MachineTts.Voice?>(null) }
                pendingDelete?.let { voice ->
                    val machineName = machine ?: ""
                    ConfirmRemoveGroup(
                        title = "Удалить голос «${voice.name}»",
                        note = "Голос удалится с компьютера «$machineName». Вернуть его можно будет, только добавив запись снова.",
                        action = "Удалить голос?",
                        onConfirm = {
                            pendingDelete = null
                            busy = true
                            scope.launch {
                                error = null
                                // After a deletion the controller's returned id becomes the
                                // selected voice, or "default" when it returns null.
                                try { voiceId = controller.deleteVoice(voice) ?: "default" }
                                catch (e: Exception) { error = e.message ?: "Не получилось удалить голос" }
                                busy = false; reload += 1
                            }
                        },
                        onKeep = { pendingDelete = null },
                    )
                }
                // While a deletion is being confirmed, the voice list is hidden and the
                // confirmation takes its place.
                if (pendingDelete == null && (part == VoicePart.All || part == VoicePart.Voices))
                Group(
                    footer = "Свои голоса — только на «${machine ?: ""}»; нужно согласие человека, чей это голос.",
                ) {
                    s.voices.forEachIndexed { i, v ->
                        if (i > 0) RowDivider()
                        ChoiceRow(
                            title = v.name,
                            subtitle = v.subtitle,
                            selected = voiceId == v.id,
                            trailing = {
                                val previewing = (speaker as? Speaker.State.Busy)?.key == "preview:${v.id}"
                                IconButton(onClick = {
                                    if (previewing) controller.stopSpeaking()
                                    else controller.previewVoice(v.id)
                                }) {
                                    Icon(
                                        if (previewing) Icons.Outlined.Stop else Icons.Outlined.PlayArrow,
                                        if (previewing) "Остановить" else "Послушать «${v.name}»",
                                    )
                                }
                                if (!v.builtin) IconButton(onClick = { pendingDelete = v }) {
                                    Icon(Icons.Outlined.DeleteOutline, "Удалить голос «${v.name}»")
                                }
                            },
                            onSelect = { voiceId = v.id; controller.setTtsVoice(v.id) },
                        )
                    }
                    RowDivider()
                    ActionRow(
                        title = "Добавить голос из файла…",
                        leadingIcon = Icons.Outlined.UploadFile,
                        enabled = !busy,
                        onClick = {
                            platform.pickVoiceFile { name, bytes ->
                                busy = true; error = null
                                scope.launch {
                                    error = null
                                    try {
                                        val id = controller.addVoiceFile(name, bytes)
                                        // A null id from the controller keeps the current voice
                                        // selected.
                                        if (id != null) voiceId = id
                                    } catch (e: Exception) {
                                        error = e.message ?: "Не получилось добавить голос"
                                    }
                                    busy = false; reload += 1
                                }
                            }
                        },
                    )
                }
                // The seed group appears for the same parts as the model settings.
                if (part == VoicePart.All || part == VoicePart.Model) SeedGroup(controller.ttsSeed()) { controller.setTtsSeed(it) }
            }
            // The card picker, shown whatever the status.
            if (part == VoicePart.All) cards?.takeIf { it.list.isNotEmpty() }?.let { availableCards ->
                val hint = buildString {
                    // Shown for `All` even when the status is null or not ready, which is why `s`
                    // is used with safe calls here.
                    append("После выбора компьютер заново проверит голос на этой видеокарте.")
                    (MachineTts.runsOn(s) ?: availableCards.inUse)?.let { name ->
                        append(if (s?.state == MachineTts.State.Ready) "\nСейчас голос работает на «" else "\nПоследняя проверка — на «")
                        append(name); append("».")
                    }
                }
                Group(footer = hint) {
                    // A stored choice that matches no card description, or none at all, shows as
                    // "auto".
                    val pick = availableCards.list.firstOrNull { c -> c.description == availableCards.choice }?.description ?: "auto"
                    PickerRow("Видеокарта", listOf(
                        Option("auto", "Автоматически", "дискретная, если есть"),
                    ) + availableCards.list.map { card -> Option(card.description, card.description, card.subtitle) },
                    pick) { p ->
                        if (p != availableCards.choice) {
                            busy = true; error = null
                            scope.launch {
                                cardsBusy(controller, p, availableCards) { s2, b, e ->
                                    status = s2; busy = b; error = e; reload += 1
                                    controller.refreshVoice()
                                }
                                controller.refreshVoice()
                            }
                        }
                    }
                }
            }
            // Spinner and error apply to every action above, whichever part started it.
            if (busy) CircularProgressIndicator(Modifier.size(20.dp))
            error?.let { Notice(it, isError = true) }
        }
    }
}

/** The voice seed: random (null) or a fixed number typed by the user. */
@Composable
fun SeedGroup(initial: Int?, onChange: (Int?) -> Unit) {
    // Null means random; both values are remembered once, so a later `initial` is ignored.
    var seed by remember { mutableStateOf(initial) }
    // The text keeps the last number even while random is chosen, starting from "1" when there is
    // no seed.
    var text by remember { mutableStateOf((seed ?: 1).toString()) }
    Group(footer = when {
        seed == null -> "Каждая фраза звучит немного по-своему."
        else -> "Одна и та же фраза звучит одинаково. Если ответ звучит странно, попробуйте другой номер или «Случайное»."
    }) {
        PickerRow(
            "Звучание",
            listOf(
                Option(false, "Случайное", "каждая фраза немного по-своему"),
                Option(true, "Постоянное", "одинаково, по номеру варианта"),
            ),
            selected = seed != null,
        ) { on ->
            seed = if (on) (MachineTts.seedOf(text) ?: 1) else null
            // Both switching on and switching off report the new seed, with null for random.
            onChange(seed)
        }
        // Input keeps only digits and at most 9 of them, for example "12a3" becomes "123"; 9
        // digits top out at 999,999,999, below the Int maximum. The seed changes only when
        // `seedOf` accepts the text, so otherwise the last accepted seed stays.
        if (seed != null) AppTextField(
            value = text,
            onChange = { v ->
                text = v.filter(Char::isDigit).take(9)
                MachineTts.seedOf(text)?.let { seed = it; onChange(it) }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            label = { AppText("Номер варианта") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
}

/**
 * Lets the user type a test phrase and play it with the selected voice, showing timing figures for
 * the last preview of that voice.
 */
@Composable
private fun ListenGroup(controller: ChatController, voiceId: String, model: MachineModels.Model, models: List<MachineModels.Model>) {
    // The default phrase mixes Russian and English so both can be heard; edits are capped at 400
    // characters.
    var sample by remember {
        mutableStateOf("В старом замке на горе висел тяжёлый замок. Hello, this is a short English sentence.")
    }
    val speaking = controller.speakerState?.collectAsState()?.value
    val metrics = controller.speakerMetrics?.collectAsState()?.value
    // Built in the same "preview:<id>" form as the voice list rows, so the playing state and
    // metrics match previews started there too.
    val key = "preview:$voiceId"
    // The state counts as busy only when the speaker is busy with this exact key, so a preview
    // started for another voice does not flip this button.
    val busy = speaking is Speaker.State.Busy && speaking.key == key
    Group(
        footer = metrics?.let { stamp ->
            if (stamp.first == key) stamp.second?.let { m ->
                val name = models.firstOrNull { it.id == m.model }?.name ?: m.model
                // Metrics show only when their key matches this preview; the model id is turned
                // into its display name when the model list knows it.
                MachineModels.metricsLine(name, m.firstMs, m.rtf)
            } else null
        },
    ) {
        AppTextField(
            value = sample,
            onChange = { sample = it.take(400) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            label = { AppText("Фраза") },
            minLines = 4,
        )
        RowDivider()
        // Playing needs a ready model, but stopping stays enabled whatever the model state.
        ActionRow(
            title = if (busy) "Остановить" else "Прослушать «${model.name}»",
            leadingIcon = if (busy) Icons.Outlined.Stop else Icons.Outlined.PlayArrow,
            enabled = model.state == MachineModels.State.Ready || busy,
            onClick = {
                if (busy) controller.stopSpeaking()
                else controller.previewVoice(voiceId, sample)
            },
        )
    }
}

/**
 * Same options and default as the full-screen card picker: "auto" first, then each card by
 * description, with an unknown choice shown as "auto".
 */
@Composable
private fun CardRow(cards: MachineTts.Cards, onPick: (String) -> Unit) {
    // Re-selecting the current choice is filtered out before `onPick`.
    PickerRow(
        "Видеокарта",
        listOf(Option("auto", "Автоматически", "дискретная, если есть")) +
            cards.list.map { c -> Option(c.description, c.description, c.subtitle) },
        cards.list.firstOrNull { c -> c.description == cards.choice }?.description ?: "auto",
        leadingIcon = Icons.Outlined.Memory,
        hue = Hue.Grey,
        onSelect = { if (it != cards.choice) onPick(it) },
    )
}
