package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Hearing
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.core.voice.MachineVoices
import com.zenmerex.app.core.voice.SpeechNodeFinder
import com.zenmerex.app.core.voice.SpeechNodes
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.InfoRow
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.LimitBar
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.people.PeopleRecorder
import com.zenmerex.app.ui.people.rememberPeopleRecorder
import com.zenmerex.app.ui.video.RecordTrouble
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Сколько нужно читать образец, прежде чем кнопка «Готово» станет доступна. */
private const val MIN_SAMPLE_MS = 15_000L

/**
 * Shown when the node reports OldNode, or when its module list has no entry with id "voices".
 */
private const val OLD_NODE = "Этот компьютер ещё не умеет узнавать голос — обновите ZenmeRex на нём"

/** Пункт «Мой голос» — открывает шторку с записью своего голоса. */
@Composable
fun MyVoiceRow(client: HappierClient, prefs: AppPrefs) {
    // The sheet is composed only while this is true. Dismissing the sheet sets it back to false.
    var open by remember { mutableStateOf(false) }
    // Passing `open` as the refresh key restarts the status load in rememberMyVoice each time the
    // sheet opens or closes. The row and the sheet read the same state object.
    val state = rememberMyVoice(client, open)
    NavRow(
        title = "Мой голос",
        sub = "Ассистент слушает только вас",
        icon = Icons.Outlined.RecordVoiceOver,
        value = when {
            // A null status means the load has not finished or has failed, so the row shows no
            // value.
            state.status == null -> null
            // The voice counts as recorded if this machine's status has a sample, or if the
            // account holds one recorded elsewhere.
            state.status!!.sample != null || state.account?.sample != null -> "Записан"
            else -> "Не записан"
        },
        hue = Hue.Green,
        onClick = { open = true },
    )
    // The sheet gets the same MyVoiceState, so enrolling or forgetting inside it also updates the
    // row's value.
    if (open) MyVoiceSheet(client, prefs, state) { open = false }
}

/**
 * Состояние «своего голоса»: компьютер для распознавания речи, что на нём записано и образец в аккаунте.
 * Если компьютер не задан и [pick] включён, он подбирается сам.
 */
@Composable
fun rememberMyVoice(
    client: HappierClient,
    refresh: Any? = null,
    machine: String? = null,
    pick: Boolean = true,
): MyVoiceState {
    // Remembered per client, so a new finder is made only when the client changes.
    val finder = remember(client) { SpeechNodeFinder(client) }
    // Collected only to act as an effect key: any change to the account settings reruns the load
    // below.
    val settings by client.accountSettings.collectAsState()
    // One state object per client. The effects below write into it, and callers read its fields.
    val state = remember(client) { MyVoiceState() }

    // Any key change cancels the running load and starts a new one. `state.reload` is bumped by
    // VoicesModule once the module becomes ready, which makes the status load again.
    LaunchedEffect(settings, state.reload, refresh, machine, pick) {
        // An explicit machine wins. Otherwise the finder picks a speech-to-text node only when
        // pick is on; with pick off and no machine the id stays null.
        val id = machine ?: if (pick) finder.pick(SpeechNodes.Kind.Stt, null).machineId else null
        state.machine = id
        // With no machine the status is cleared. The error text is set only when pick was on and
        // found nothing; with pick off the screen stays quiet.
        if (id == null) {
            state.status = null
            state.error = if (pick) "Нет компьютера для распознавания речи — выберите его выше" else null
            return@LaunchedEffect
        }
        // On success the old error is cleared. On failure the status is nulled and the exception
        // message becomes the visible error.
        runCatching { MachineVoices.status(client, id) }
            .onSuccess { state.status = it; state.error = null }
            .onFailure { state.status = null; state.error = it.message }
    }
    // Keyed on status, so the account sample is fetched again after every status change, including
    // a change to null.
    LaunchedEffect(state.status) {
        // Образец в аккаунте перечитываем при каждой смене статуса; при ошибке его нет.
        state.account = runCatching { MachineVoices.account(client) }
            .onFailure { throwable -> AppLog.w("Voices", "the account's sample: ${throwable.message}") }
            .getOrNull()
    }
    // The same instance is returned every time. Its fields are snapshot state, so composables that
    // read them recompose on change.
    return state
}

/** Шторка с настройкой своего голоса. */
@Composable
fun MyVoiceSheet(client: HappierClient, prefs: AppPrefs?, voice: MyVoiceState, onDismiss: () -> Unit) {
    // onDismiss is the only way out of the sheet. MyVoiceRow's version clears its `open` flag.
    AdaptiveSheet(onDismiss) {
        // weight with fill = false lets the column shrink to its content but scroll once the
        // content is taller than the sheet.
        Column(
            Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
        ) {
            Text("Мой голос", Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge)
            Text(
                "Компьютер запомнит ваш голос, и ассистент будет слушать только вас: в разговоре и в диктовке " +
                    "голоса телевизора, радио и людей рядом не попадут в текст. Фразу, где нет вашего голоса, он " +
                    "покажет бледной с кнопкой «Это я». Голос хранится на ваших компьютерах: записанный на одном, " +
                    "он сам дойдёт до остальных — зашифрованным, сервер его не прочитает.",
                Modifier.padding(4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            MyVoiceBody(client, prefs, voice)
        }
    }
}

/**
 * Shows loading, errors, and the module offer, then one of three states: recording in progress, no
 * sample, or sample present. Ends with the only-my-voice switch and the forget dialog. All local
 * UI state lives here, and begin, finish and act change it through the callbacks they are given.
 */
@Composable
private fun MyVoiceBody(client: HappierClient, prefs: AppPrefs?, voice: MyVoiceState) {
    // Snapshots taken during composition. Clicks capture these values, not later ones.
    val machine = voice.machine
    val status = voice.status
    val scope = rememberCoroutineScope()

    // Label of the running network action, or null when idle. Any non-null value disables every
    // action button.
    var busy by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Text describing the result of the last Check. It is cleared whenever a new recording begins.
    var checked by remember { mutableStateOf<String?>(null) }
    // Что сейчас записывается: образец, проверка или дозапись.
    var reading by remember { mutableStateOf<Recording?>(null) }
    // Opens the confirmation dialog. Deleting happens only from its confirm button.
    var confirmRemove by remember { mutableStateOf(false) }
    // Seeded from prefs once, defaulting to true when no prefs are given. Changes here are written
    // back through setTalkOnlyMe.
    var onlyMine by remember { mutableStateOf(prefs?.talkOnlyMe() ?: true) }
    // Any recorder trouble, whatever its kind, shows the same microphone message as a local error.
    val rec = rememberPeopleRecorder { _: RecordTrouble ->
        error = "Микрофон недоступен: разрешите приложению доступ к нему или закончите разговор, который его занял"
    }
    // Written only by the polling loop below. They show the recorder's latest values while a
    // recording runs.
    var level by remember { mutableFloatStateOf(0f) }
    var since by remember { mutableLongStateOf(0L) }

    // If the sheet leaves composition mid-recording, the recorder is cancelled so the microphone
    // is not left open.
    DisposableEffect(rec) { onDispose { if (reading != null) rec.cancel() } }
    // Пока идёт запись, обновляем уровень звука и прошедшее время.
    LaunchedEffect(reading) {
        // The loop runs every 80 ms, about 12 updates a second. Setting reading to null also
        // changes the effect key, which cancels this coroutine.
        while (reading != null) {
            level = rec.level()
            since = rec.elapsedMs()
            delay(80)
        }
    }
    val account = voice.account
    val machines by client.machines.collectAsState()

    // Falls back to a generic name when the id is unknown in the machines map.
    fun named(id: String): String = machines[id]?.host ?: "другой компьютер"

    // The state-level error from rememberMyVoice comes first. The local action error is shown
    // further down.
    voice.error?.let { Notice(it, false) }
    // The "checking" hint appears only while neither a status nor an error has arrived.
    if (status == null && voice.error == null) {
        Hint("Проверяю компьютер…", Modifier.padding(top = 8.dp))
    }
    // Голос уже записан на другом компьютере, а здесь его ещё нет.
    val other = account?.sample?.takeIf { status != null && status.sample == null && reading == null }
    other?.let {
        // When the module is ready the user may record here at once. Otherwise the sample will
        // arrive after the module is installed.
        Hint(
            if (status?.ready == true) {
                "Ваш голос записан на компьютере «${named(it.by)}» — сюда он дойдёт сам за " +
                    "несколько минут. Ждать не обязательно: можно записать его и здесь."
            } else {
                "Ваш голос уже записан на компьютере «${named(it.by)}» — когда модуль «Голоса» " +
                    "будет здесь, голос дойдёт сюда сам."
            },
            Modifier.padding(top = 8.dp),
        )
    }

    // The module offer appears only for a known machine whose loaded status is not ready. Its
    // onReady bumps reload so the status is fetched again.
    if (machine != null && status != null && !status.ready) {
        // Компьютер ещё не готов распознавать голос — предлагаем модуль «Голоса» прямо здесь.
        VoicesModule(client, machine) { voice.reload++ }
    }

    // Every recording control is gated on a ready status. Before that, only hints, errors and the
    // module block can show.
    if (status?.ready == true) {
        // A local copy of the delegated state, so its value stays fixed and can be compared within
        // this pass.
        val cue = reading
        if (cue != null) {
            // Check needs only a spoken phrase. Sample and Add both show the reading list.
            val title = if (cue == Recording.Check) "Скажите любую фразу" else "Прочитайте вслух"
            Group(title) {
                // Для проверки подойдёт любая фраза, список для чтения не нужен.
                if (cue != Recording.Check) {
                    // Numbering starts at 1 for display, so index 0 shows as "1.".
                    MachineVoices.PHRASES.forEachIndexed { i, line ->
                        Text(
                            "${i + 1}. $line",
                            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
                // The level is clamped to 0..1 in case the recorder returns a value outside that
                // range.
                LimitBar(
                    level.coerceIn(0f, 1f),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                )
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shown as minutes:seconds. For example, since = 75_500 gives 75_500 / 60_000
                    // = 1 and 75 % 60 = 15, so "1:15"; 5_000 gives "0:05".
                    Text(
                        "${since / 60_000}:${(since / 1000 % 60).toString().padStart(2, '0')}",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Cancel discards the audio and leaves the recording view without any network
                    // call.
                    PillButton(
                        "Отмена",
                        onClick = { rec.cancel(); reading = null },
                        kind = ButtonKind.Secondary,
                        size = ButtonSize.Small,
                    )
                    // For Sample and Add, the button stays disabled until since reaches
                    // MIN_SAMPLE_MS: 14_999 ms is disabled, 15_000 ms is enabled. Check can be
                    // finished at any time.
                    PillButton(
                        // Проверке хватает короткой фразы, образцу нужно не меньше MIN_SAMPLE_MS.
                        "Готово",
                        onClick = { finish(rec, machine, { reading = it }, { error = it }, { checked = it }, client, voice, scope, { busy = it }, cue) },
                        size = ButtonSize.Small,
                        enabled = cue == Recording.Check || since >= MIN_SAMPLE_MS,
                    )
                }
                // The reading hint disappears once the minimum length is reached, or right away in
                // Check mode.
                if (cue != Recording.Check && since < MIN_SAMPLE_MS) {
                    Hint("Читайте спокойно, как обычно говорите — нужно около 20 секунд", Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                }
            }
        } else if (status.sample == null) {
            // No sample on this machine yet, so the only action offered is a first recording.
            Group {
                Text(
                    "Прочитайте вслух шесть коротких предложений — это займёт около 20 секунд. Лучше " +
                        "записывать на том устройстве, с которого вы разговариваете с ассистентом.",
                    Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 14.dp)) {
                    // While an action runs, the button shows the busy label instead of its own
                    // text and stays disabled.
                    PillButton(
                        busy ?: "Записать голос",
                        onClick = { begin(rec, { checked = it }, { error = it }, { reading = it }, Recording.Sample) },
                        icon = Icons.Outlined.Mic,
                        enabled = busy == null,
                    )
                }
            }
        } else {
            // A sample exists here. Its details are shown, along with the actions that need an
            // existing sample.
            Group {
                InfoRow("Записан", MessageTime.dayLabel(status.sample.at))
                InfoRow("Речи в образце", "${status.sample.seconds} с")
                // Компьютеры, на которых уже есть образец, без отозванных.
                val hosts = account?.on
                    ?.mapNotNull { id -> machines[id]?.takeIf { !it.revoked }?.host }
                    ?.sorted()
                    ?.takeIf { it.isNotEmpty() }
                // Null when the account or its host list is missing, or when every listed machine
                // is unknown or revoked, so the row is hidden.
                hosts?.let {
                    InfoRow(
                        if (it.size == 1) "Есть на компьютере" else "Есть на компьютерах",
                        it.joinToString(", "),
                    )
                }
                // The added-phrases row appears only when at least one phrase was added from
                // conversation.
                if (status.sample.added > 0) {
                    InfoRow(
                        "Добавлено из разговора",
                        "${status.sample.added} ${ruPlural(status.sample.added, "фраза", "фразы", "фраз")}",
                    )
                }
            }
            // In this branch, busy and check results appear as hints above the actions.
            busy?.let { Hint(it, Modifier.padding(top = 8.dp)) }
            checked?.let { Hint(it, Modifier.padding(top = 8.dp)) }
            Group {
                // Check records a phrase, and finish sends it to MachineVoices.check instead of
                // enrolling it.
                ActionRow("Проверить", Icons.Outlined.Hearing, enabled = busy == null) {
                    begin(rec, { checked = it }, { error = it }, { reading = it }, Recording.Check)
                }
                ActionRow(
                    "Дозаписать на этом устройстве",
                    Icons.Outlined.AddCircleOutline,
                    sub = "Если говорите с ассистентом с разных устройств",
                    enabled = busy == null,
                ) {
                    // Add is enrolled with the last enroll argument set to true. Sample passes
                    // false.
                    begin(rec, { checked = it }, { error = it }, { reading = it }, Recording.Add)
                }
                ActionRow("Записать заново", Icons.Outlined.Refresh, enabled = busy == null) {
                    // Re-recording uses the same Sample mode as the first recording.
                    begin(rec, { checked = it }, { error = it }, { reading = it }, Recording.Sample)
                }
                // Only raises the confirmation flag. Forgetting waits for the dialog's confirm
                // button.
                ActionRow("Забыть мой голос", Icons.Outlined.Delete, danger = true, enabled = busy == null) {
                    confirmRemove = true
                }
            }
        }
        // With no sample, busy also replaces the record button's label. It is repeated here as a
        // hint while nothing is being recorded.
        if (reading == null && status.sample == null) {
            busy?.let { Hint(it, Modifier.padding(top = 8.dp)) }
        }
    }

    // Local errors from recording or actions. They are cleared at the start of each begin or act.
    error?.let { Notice(it, true) }
    // The switch is shown only when prefs are passed. MyVoiceRow always passes them, while
    // MyVoiceSheet accepts null.
    prefs?.let {
        Group {
            SwitchRow(
                "Слушать только мой голос",
                if (status?.sample != null) {
                    "В разговоре и диктовке — без чужих голосов"
                } else {
                    "Работает, когда голос записан"
                },
                value = onlyMine,
                icon = Icons.Outlined.RecordVoiceOver,
                hue = Hue.Green,
                onChange = { onlyMine = it; prefs.setTalkOnlyMe(it) },
            )
        }
    }

    // Both dialog buttons close it. Only confirm starts the delete.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton({
                    confirmRemove = false
                    // Nothing happens if no machine is known. The returned status replaces
                    // voice.status, which also reloads the account sample.
                    if (machine != null) act(scope, { error = it }, { busy = it }, "Удаляю…") { voice.status = MachineVoices.forget(client, machine) }
                }) { Text("Удалить…") }
            },
            dismissButton = { TextButton({ confirmRemove = false }) { Text("Отмена") } },
            title = { Text("Забыть мой голос?") },
            text = { Text("Образец вашего голоса будет удалён.") },
            danger = true,
        )
    }
}

/**
 * Clears the previous check result and error, then asks the recorder for microphone access. The
 * mode is stored only if the recorder reports that it is recording after start, so a failed start
 * leaves the UI out of recording mode.
 */
private fun begin(
    rec: PeopleRecorder,
    checked: (String?) -> Unit,
    error: (String?) -> Unit,
    reading: (Recording?) -> Unit,
    recording: Recording,
) {
    checked(null)
    error(null)
    rec.withMicrophone {
        rec.start()
        if (rec.recording) reading(recording)
    }
}

/**
 * Leaves recording mode, collects the audio file, and hands it to a background action that checks
 * or enrolls it. The temporary file is deleted on every path that has one.
 */
private fun finish(
    rec: PeopleRecorder,
    machine: String?,
    reading: (Recording?) -> Unit,
    error: (String?) -> Unit,
    checked: (String?) -> Unit,
    client: HappierClient,
    state: MyVoiceState,
    scope: CoroutineScope,
    busy: (String?) -> Unit,
    recording: Recording,
) {
    // Cleared first, so the polling loop stops and the recording view closes before the recorder
    // is stopped.
    reading(null)
    val audio = rec.stop()
    // A null file means nothing was captured. The user gets an error and no action starts.
    if (audio == null) {
        error("Ничего не записалось")
        return
    }
    // Without a machine there is nowhere to send the audio, so the file is only deleted.
    if (machine == null) {
        audio.delete()
        return
    }
    // The busy label depends on the mode: Check shows the comparing text, while Sample and Add
    // show the remembering text.
    act(scope, error, busy, "Сравниваю…".takeIf { recording == Recording.Check }
        ?: "Запоминаю голос…") {
        // The file is deleted in finally, so it is removed even if reading it throws.
        val file = try {
            audio.readBytes()
        } finally {
            audio.delete()
        }
        // Check turns the comparison result into a line of text. Sample and Add enroll, passing
        // true as the last argument only for Add.
        if (recording == Recording.Check) {
            checked(MachineVoices.checkLine(MachineVoices.check(client, machine, file)))
        } else {
            // Setting the status makes the sheet show the sample view and triggers a fresh account
            // read in rememberMyVoice.
            state.status = MachineVoices.enroll(client, machine, file, recording == Recording.Add)
        }
    }
}

/**
 * Runs one network action with a busy label. The error is cleared and busy is set before launch; a
 * thrown error shows its message, or a fallback if it has none. Busy is cleared after either
 * outcome.
 */
private fun act(
    scope: CoroutineScope,
    error: (String?) -> Unit,
    busy: (String?) -> Unit,
    label: String,
    block: suspend () -> Unit,
) {
    error(null)
    busy(label)
    scope.launch {
        try { block() } catch (t: Throwable) { error(t.message ?: "Не получилось") }
        busy(null)
    }
}

/**
 * Reads the node's module list to find the "voices" module. It polls while that module downloads
 * or checks, offers install actions, and calls onReady once the module is installed and idle.
 */
@Composable
private fun VoicesModule(client: HappierClient, machine: String, onReady: () -> Unit) {
    // These states are keyed on machine, so switching machines resets them.
    var info by remember(machine) { mutableStateOf<NodeModules.Module?>(null) }
    var note by remember(machine) { mutableStateOf<String?>(null) }
    var err by remember(machine) { mutableStateOf<String?>(null) }
    // Incrementing this reruns the status effect. Both call and the polling branch do it.
    var tick by remember(machine) { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val machines by client.machines.collectAsState()
    // Null when the machine is missing from the map. It is passed on to ModuleRows as is.
    val kind = machines[machine]?.platform

    // Выполняет действие с модулем, показывает отказ компьютера и перечитывает состояние.
    fun call(work: suspend () -> NodeModules.Status) {
        // The old err is cleared before the work starts. A Failed result keeps its error, and tick
        // is bumped after any result to reload the module state.
        err = null
        scope.launch {
            (work() as? NodeModules.Status.Failed)?.let { err = it.error }
            tick++
        }
    }

    // Reruns on a machine change or a tick bump. A rerun cancels any pending two-second wait.
    LaunchedEffect(machine, tick) {
        when (val st = NodeModules.status(client, machine)) {
            is NodeModules.Status.Ok -> {
                // Only the entry with id "voices" matters. If it is missing, the node is treated
                // like an old one.
                val module = st.modules.firstOrNull { it.id == "voices" }
                info = module
                note = if (module == null) OLD_NODE else null
                // An installed, idle module ends the effect with no further polling. onReady bumps
                // reload, which makes rememberMyVoice fetch the status again.
                if (module != null && module.installed && module.state == NodeModules.State.Idle) { onReady(); return@LaunchedEffect }
                // While downloading or checking, the effect waits 2 s and bumps tick. That
                // restarts the effect and reads the status again.
                if (module != null && (module.state == NodeModules.State.Downloading || module.state == NodeModules.State.Checking)) {
                    delay(2000); tick++
                }
            }
            // OldNode, Offline and Failed each set only the note. The module info keeps its
            // previous value.
            NodeModules.Status.OldNode -> note = OLD_NODE
            is NodeModules.Status.Offline -> note = "Компьютер не на связи"
            is NodeModules.Status.Failed -> note = st.error
        }
    }

    Group {
        val module = info
        if (module != null) {
            // The same install call is passed for both of the first two actions and a no-op for
            // the third, together with the platform.
            ModuleRows(
                module,
                { call { NodeModules.install(client, machine, "voices") } },
                { call { NodeModules.install(client, machine, "voices") } },
                {},
                kind,
                true,
            )
        } else {
            // Before any module info arrives, the row shows the note, or a placeholder while the
            // first status is loading.
            ItemRow("Модуль «Голоса»", note ?: "Проверяю…", Icons.Outlined.RecordVoiceOver, hue = Hue.Green)
        }
    }
    // Shown only once module info exists, because before that the note is already in the
    // placeholder row. An action error takes precedence over the note.
    if (info != null) {
        (err ?: note)?.let { Notice(it, true) }
    }
}
