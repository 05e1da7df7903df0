/*
 * Shows which optional programs a computer has and lets the user install, update, cancel or remove
 * them. The programs can appear as rows in a list, or one program can fill its own page.
 * rememberMachineModules builds one MachineModules controller per client and computer, then runs a
 * loop that keeps writing the latest module status and speech-recognition status into it. The row
 * and page composables only read the controller's status, stt, busy and note, and send user
 * actions back through its install, cancel, remove and setKeep calls. Removal always goes through
 * a confirmation sheet, which opens when a pending module is stored in local state.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ManageSearch
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Spellcheck
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.hostOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.core.voice.MachineStt
import com.zenmerex.app.core.voice.SttHints
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.ConfirmRemoveSheet
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ActionItemRow
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.InfoRow
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.TextBlock
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.RowActionProgress
import com.zenmerex.app.ui.common.LimitBar
import kotlinx.coroutines.delay

/*
 * The optional programs offered from a computer — speech recognition, local
 * memory search and the voices, each listed with its size and install state
 * behind a plain install / update / remove decision. The phone asks what is
 * installed; the work itself happens on the computer.
 */

/** The programs of one computer, asked again often while something is busy and
 *  rarely while idle. */
@Composable
fun rememberMachineModules(
    client: HappierClient,
    machineId: String,
    refresh: Int = 0,
    online: Boolean = true,
): MachineModules {
    // This scope belongs to the composition and is cancelled when the composable leaves it.
    val scope = rememberCoroutineScope()
    // Keyed only on client and machineId, so a change of refresh or online keeps the same
    // controller and its state. Another computer gets a new controller.
    val controller = remember(client, machineId) { MachineModules(client, machineId, scope) }
    // A change of controller, refresh or online cancels the running loop and starts a new one,
    // which asks at once. The loop never reads online itself; a change of it only causes this
    // restart.
    LaunchedEffect(controller, refresh, online) {
        // A raised refresh forces a fresh check on the first ask only.
        controller.status = com.zenmerex.app.core.update.NodeModules.status(client, machineId, refresh > 0)
        // Each pass asks for recognition status, then waits, then asks for module status. Because
        // busy is read just before the wait, a switch to fast polling can lag by up to one
        // 30-second wait.
        while (true) {
            // Only a status that reports the recordings setting is kept.
            controller.stt = MachineStt.status(client, machineId).takeIf { it.keepRecordings != null }
            // Fast while something is moving, slow while idle.
            delay(if (controller.busy) 2_000 else 30_000)
            controller.status = com.zenmerex.app.core.update.NodeModules.status(client, machineId, false)
        }
    }
    return controller
}

/** The recognition model row of a computer, shown only once its speech
 *  recognition is ready. */
@Composable
fun SttModelRow(modules: MachineModules) {
    // Draws nothing unless recognition status exists and is Ready. The callback writes the new
    // status back into the controller, so KeepRecordingsRow reads the same value.
    val stt = modules.stt?.takeIf { it.state == MachineStt.State.Ready } ?: return
    RecognitionModelRow(modules.client, modules.machineId, stt) { modules.stt = it }
}

/** The programs of one computer as rows — leading to their own page through
 *  [onOpen] when given, otherwise worked on in place. */
@Composable
fun MachineModuleRows(
    modules: MachineModules,
    machineName: String,
    platform: String?,
    divided: Boolean = true,
    brief: Boolean = false,
    onOpen: ((String) -> Unit)? = null,
) {
    // Keyed on the controller, so a pending removal is dropped when the rows switch to another
    // computer's controller.
    var askingRemoval by remember(modules) {
        mutableStateOf<com.zenmerex.app.core.update.NodeModules.Module?>(null)
    }
    val status = modules.status
    // A null status means the first ask has not been answered yet. Only Ok has no message, because
    // it lists the modules instead.
    val message = when (status) {
        null -> "Узнаю у компьютера…"
        is com.zenmerex.app.core.update.NodeModules.Status.Offline ->
            "Компьютер не на связи — программы покажутся, когда он включится"
        is com.zenmerex.app.core.update.NodeModules.Status.OldNode ->
            "Распознавание речи и голос ставятся из ZenmeRex на компьютере, когда он обновлён. " +
                "Обновите его кнопкой «Обновить» в настройках."
        is com.zenmerex.app.core.update.NodeModules.Status.Failed ->
            "ZenmeRex на компьютере не ответил: ${status.error}"
        is com.zenmerex.app.core.update.NodeModules.Status.Ok -> null
    }
    if (message != null) {
        // With divided false, the message sits at the top of its group without a line above it.
        if (divided) RowDivider()
        TextBlock(message)
    }
    if (status is com.zenmerex.app.core.update.NodeModules.Status.Ok) {
        // A divider goes above every row except the first when divided is false. For example,
        // three modules with divided false get dividers above the second and third rows only.
        status.modules.forEachIndexed { index, module ->
            if (divided || index > 0) RowDivider()
            // Nav rows need both an onOpen handler and a non-brief layout. Brief always works in
            // place, even when onOpen is given.
            if (onOpen != null && !brief) {
                ModuleNavRow(module, platform, { modules.install(module) }) { onOpen(module.id) }
            } else {
                ModuleRows(
                    module,
                    onInstall = { modules.install(module) },
                    onCancel = { modules.cancel(module) },
                    onRemove = { askingRemoval = module },
                    platform = platform,
                    brief = brief,
                )
                // The recognition extras appear only in the full in-place layout. Both rows also
                // hide themselves unless recognition is Ready.
                if (module.id == "stt" && !brief) {
                    SttModelRow(modules)
                    KeepRecordingsRow(modules, machineName, compact = false)
                }
            }
        }
    }
    // The sheet stays open while a module is stored. Dismissing it clears that state.
    askingRemoval?.let { module ->
        RemoveModuleSheet(modules, module, machineName) { askingRemoval = null }
    }
}

/** The switch that keeps recognition recordings on the computer — shown only
 *  while its recognition is ready. */
@Composable
private fun KeepRecordingsRow(
    controller: MachineModules,
    machineName: String,
    compact: Boolean,
) {
    // A keepRecordings that is null counts as off: the switch is unchecked and the "off" subtitle
    // is shown.
    val stt = controller.stt?.takeIf { it.state == MachineStt.State.Ready } ?: return
    if (!compact) RowDivider()
    SwitchRow(
        title = if (compact) "Сохранять записи" else "Сохранять записи распознавания",
        subtitle = when {
            // Compact and on gives the short line. Compact and off gives the line about comparing
            // models. The full layout adds the folder when it is on, falling back to a stock
            // folder text when recordingsDir is null.
            compact && stt.keepRecordings == true -> "7 дней на «$machineName»"
            compact -> "Звук и текст — 7 дней, чтобы сравнивать модели"
            stt.keepRecordings == true -> "Звук, текст и модель хранятся 7 дней на «$machineName»: " +
                (stt.recordingsDir ?: "папка stt-recordings в данных ZenmeRex")
            else -> "Звук и текст того, что распознал этот компьютер, хранятся на нём 7 дней и нужны, чтобы сравнивать модели. Никуда не отправляются."
        },
        checked = stt.keepRecordings == true,
        icon = Icons.Outlined.Save,
        hue = Hue.Grey,
    ) { controller.setKeep(it) }
}

/**
 * Asks before a program is removed from the computer, and says what stops
 * working and what stays.
 */
@Composable
private fun RemoveModuleSheet(
    controller: MachineModules,
    module: com.zenmerex.app.core.update.NodeModules.Module,
    machineName: String,
    onDismiss: () -> Unit,
) {
    val title = "Удалить «${module.title}» на «$machineName»?"
    // The space offered as freed is the module's bytesOnDisk, formatted by NodeModules.size.
    val action = "Удалить и освободить ${com.zenmerex.app.core.update.NodeModules.size(module.bytesOnDisk)}"
    // Known ids name what stops working and what stays. Any other id gets a generic line.
    val consequence = when (module.id) {
        "memory" ->
            "Ассистенты на этом компьютере будут искать в памяти только по словам. Сама память останется."
        "stt" ->
            "Диктовка на этом компьютере выключится. Ваш словарь останется."
        "tts" ->
            "Озвучивание на этом компьютере выключится. Ваши голоса останутся."
        else -> "Это на компьютере выключится."
    }
    // Confirming calls remove with the computer's name. The note joins the consequence with a line
    // saying the program can be turned on again after a download.
    ConfirmRemoveSheet(
        title = title,
        action = action,
        onConfirm = { controller.remove(module, machineName) },
        onDismiss = onDismiss,
        note = "$consequence Включить снова можно будет после скачивания.",
    )
}

/**
 * Maps a module id to its icon and colour. Any id not listed gets the voice icon in pink.
 */
fun moduleLook(id: String): Pair<ImageVector, Hue> = when (id) {
    "stt" -> Icons.Outlined.Mic to Hue.Green
    "voices" -> Icons.Outlined.RecordVoiceOver to Hue.Green
    "memory" -> Icons.AutoMirrored.Outlined.ManageSearch to Hue.Blue
    else -> Icons.Outlined.RecordVoiceOver to Hue.Pink
}

/** One word for where a program stands — its size when it is on the computer. */
fun moduleWord(
    mod: com.zenmerex.app.core.update.NodeModules.Module,
    platform: String?,
): String {
    // unavailableOn is given only the platform, never the module. So when it returns a reason,
    // every module on that computer reads "Недоступно", and the reason text itself is not used
    // here.
    com.zenmerex.app.core.update.NodeModules.unavailableOn(platform)?.let {
        return "Недоступно"
    }
    return when (mod.state) {
        com.zenmerex.app.core.update.NodeModules.State.Downloading ->
            "Скачивается" + when {
                // Whole-number percent, clamped to 0–100. For example, done 512 of total 2048
                // gives 25 %. With no known total the word stands alone.
                mod.total > 0 -> " · ${(mod.done * 100 / mod.total).coerceIn(0, 100)} %"
                else -> ""
            }
        com.zenmerex.app.core.update.NodeModules.State.Checking -> "Проверяю"
        com.zenmerex.app.core.update.NodeModules.State.Failed -> "Не получилось"
        else -> when {
            // When idle, a missing install wins. An installed module shows its size on disk, plus
            // the update note when one is available.
            !mod.installed -> "Не установлено"
            else -> com.zenmerex.app.core.update.NodeModules.size(mod.bytesOnDisk) +
                if (mod.updateAvailable) " · есть обновление" else ""
        }
    }
}

/**
 * A program's row that leads to its own page. While an update can be had it
 * carries an update button, and while the installed program is working, its
 * progress.
 */
@Composable
private fun ModuleNavRow(
    module: com.zenmerex.app.core.update.NodeModules.Module,
    platform: String?,
    onInstall: () -> Unit,
    onOpen: () -> Unit,
) {
    val (icon, hue) = moduleLook(module.id)
    // Only an installed module's download or check counts as working. A first install in progress
    // therefore falls through to a plain nav row showing its state word.
    val working = module.installed && (
        module.state == com.zenmerex.app.core.update.NodeModules.State.Downloading ||
            module.state == com.zenmerex.app.core.update.NodeModules.State.Checking
        )
    // A plain nav row is used when the platform is unavailable, or when there is nothing to update
    // and nothing running.
    if (com.zenmerex.app.core.update.NodeModules.unavailableOn(platform) != null ||
        (!module.canUpdate && !working)
    ) {
        NavRow(module.title, icon = icon, value = moduleWord(module, platform), hue = hue, onClick = onOpen)
        return
    }
    ActionItemRow(
        title = module.title,
        subtitle = moduleUpdateLine(module),
        icon = icon,
        hue = hue,
        onClick = onOpen,
        trailing = {
            if (working) {
                RowActionProgress(
                    // A known share only while downloading with a known total.
                    percent = if (
                        module.state == com.zenmerex.app.core.update.NodeModules.State.Downloading &&
                        module.total > 0
                    ) (module.done * 100 / module.total).toInt().coerceIn(0, 100) else null,
                    modifier = Modifier.clickable(
                        onClickLabel = "Как идёт обновление",
                        onClick = onOpen,
                    ),
                )
            } else {
                // The button is disabled while module.short is set. The subtitle then names the
                // download size needed.
                PillButton(
                    "Обновить",
                    onInstall,
                    kind = ButtonKind.Secondary,
                    size = ButtonSize.Small,
                    enabled = !module.short,
                )
            }
        },
    )
}

/** The state line of a program that has a newer version. */
fun moduleUpdateLine(mod: com.zenmerex.app.core.update.NodeModules.Module): String {
    val size = com.zenmerex.app.core.update.NodeModules.size(mod.bytesOnDisk)
    return when {
        // Checks run in order and the first match wins. For example, a module that is both Failed
        // and short reads "не получилось обновить", not the space warning.
        mod.state == com.zenmerex.app.core.update.NodeModules.State.Checking ->
            "Проверяю новый движок…"
        mod.state == com.zenmerex.app.core.update.NodeModules.State.Downloading ->
            "Обновляется" + when {
                // Same clamped percent as moduleWord. With no known total it ends in an ellipsis
                // instead.
                mod.total > 0 -> " · ${(mod.done * 100 / mod.total).coerceIn(0, 100)} %"
                else -> "…"
            }
        mod.state == com.zenmerex.app.core.update.NodeModules.State.Failed ->
            "$size · не получилось обновить"
        mod.short ->
            "$size · есть новее, мало места: нужно " +
                com.zenmerex.app.core.update.NodeModules.size(mod.downloadBytes)
        else -> "$size · есть новее"
    }
}

/**
 * The program as its own page: a header — icon, title, one line of state —
 * then one card per group of rows, then one card for the actions.
 */
@Composable
fun ModulePage(
    client: HappierClient,
    machine: MachineInfo,
    moduleId: String,
    prefs: AppPrefs,
    onSpeech: () -> Unit,
    onSpeechServer: () -> Unit,
) {
    var remove by remember { mutableStateOf<com.zenmerex.app.core.update.NodeModules.Module?>(null) }
    // Reset to 0 for another computer. Each bump restarts the polling effect with refresh above
    // zero, which forces a fresh check on the first ask.
    var refreshTick by remember(machine.id) { mutableIntStateOf(0) }
    // The computer's active flag serves as online, so it coming online or going offline restarts
    // polling.
    val controller = rememberMachineModules(client, machine.id, refreshTick, machine.active)
    val status = controller.status
    // Stays null until the status is Ok and contains this id.
    val module = (status as? com.zenmerex.app.core.update.NodeModules.Status.Ok)
        ?.modules?.firstOrNull { it.id == moduleId }
    val (icon, hue) = moduleLook(moduleId)
    // Before the module is found, the title falls back to a name chosen by id, or the raw id.
    val title = module?.title ?: when (moduleId) {
        "stt" -> "Распознавание речи"
        "tts" -> "Голос"
        "memory" -> "Поиск по смыслу"
        else -> moduleId
    }
    ObjectHeader(
        icon = icon,
        hue = hue,
        title = title,
        online = if (module?.installed == true) true else null,
        status = when {
            // With no status yet, the header says it is still asking. Any other miss, whether a
            // non-Ok status or an Ok status without this id, reads as no answer.
            module == null -> if (status == null) "Узнаю у компьютера…"
                else "Компьютер не ответил"
            module.installed -> "Установлено · ${com.zenmerex.app.core.update.NodeModules.size(module.bytesOnDisk)}"
            else -> moduleWord(module, machine.platform)
        },
    )
    if (module == null) {
        // The "when it is online" hint is shown only for a non-Ok status. An Ok status that lacks
        // this id leaves just the header.
        if (status != null && status !is com.zenmerex.app.core.update.NodeModules.Status.Ok) {
            Group { TextBlock("Узнаю, когда «${machine.host}» будет на связи.") }
        }
        return
    }
    // An unavailable platform shows its reason and nothing more.
    com.zenmerex.app.core.update.NodeModules.unavailableOn(machine.platform)?.let { reason ->
        Group { TextBlock(reason) }
        return
    }
    // What is going on, first — everything below is about something that is not.
    val working = module.state == com.zenmerex.app.core.update.NodeModules.State.Downloading ||
        module.state == com.zenmerex.app.core.update.NodeModules.State.Checking
    // The progress group shows for installed and uninstalled modules alike, above everything else.
    if (working) {
        Group {
            val state = if (module.state == com.zenmerex.app.core.update.NodeModules.State.Checking) {
                "Проверяю новый движок…"
            } else {
                "Скачивается на компьютере" +
                    (com.zenmerex.app.core.update.NodeModules.progressLine(module)?.let { ": $it" } ?: "…")
            }
            TextBlock(state)
            // The determinate bar appears only where there is a count to show.
            if (module.total > 0) {
                // Fraction of done over total, for example 3 of 4 gives 0.75. Unlike the percent
                // texts, it is not clamped here.
                LimitBar(
                    module.done.toFloat() / module.total,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
                )
            }
            ActionRow("Отменить", Icons.Outlined.Close, destructive = true) {
                controller.cancel(module)
            }
        }
    }
    // For a module that is not installed, the page ends here. While it is working, only the
    // progress group is shown.
    if (!module.installed) {
        if (!working) {
            // The first matching reason wins. For example, an unsupported module that is also
            // short shows only the Windows line.
            val reason = when {
                !module.supported ->
                    "Нет для этого компьютера: модуль собран для Windows"
                !module.compatible ->
                    "Сначала обновите ZenmeRex на компьютере — «Обновить» на странице компьютера"
                module.minApp != null && newer(module.minApp, PlatformInfo.versionName) ->
                    "Нужно приложение ${module.minApp} или новее"
                !module.inChannel ->
                    "Пока его нет в обновлениях"
                module.short ->
                    "Мало места: свободно " +
                        com.zenmerex.app.core.update.NodeModules.size(module.freeBytes ?: 0)
                module.state == com.zenmerex.app.core.update.NodeModules.State.Failed ->
                    module.failure ?: "Не получилось"
                else -> null
            }
            // The install button and the reason hint are decided separately, so both can appear
            // together.
            if (module.canInstall) {
                PillButton(
                    "Установить" + if (module.downloadBytes > 0) " · " +
                        com.zenmerex.app.core.update.NodeModules.size(module.downloadBytes) else "",
                    onClick = { controller.install(module) },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    icon = Icons.Outlined.Download,
                    enabled = !module.short,
                )
            }
            reason?.let {
                com.zenmerex.app.ui.common.Hint(it, modifier = Modifier.padding(top = 8.dp))
            }
            if (module.needsGpu) {
                com.zenmerex.app.ui.common.Hint(
                    "Нужна видеокарта",
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        return
    }
    // Only stt and tts have a settings group; other ids skip straight to the installed parts.
    when (moduleId) {
        "stt" -> Group(title = "Настройки") {
            SttModelRow(controller)
            // Keyed on the vocabulary text, so the terms are parsed again only when that text
            // changes.
            val words = remember(prefs.sttVocabulary) { SttHints.terms(prefs.sttVocabulary).size }
            NavRow(
                title = "Словарь терминов",
                icon = Icons.Outlined.Spellcheck,
                value = if (words > 0) "$words ${ruPlural(words, "слово", "слова", "слов")}" else "Пусто",
                hue = Hue.Amber,
                onClick = onSpeech,
            )
            // A blank URL reads "Выкл.". When hostOf returns empty, the whole URL is shown
            // instead.
            NavRow(
                title = "Свой сервер",
                icon = Icons.Outlined.Dns,
                // The host of the own server, or that it is off.
                value = prefs.sttBaseUrl.takeIf { it.isNotBlank() }
                    ?.let { it.hostOf().ifEmpty { it } } ?: "Выкл.",
                hue = Hue.Blue,
                onClick = onSpeechServer,
            )
            // Compact layout, with the computer's host used as its name.
            KeepRecordingsRow(controller, machine.host, compact = true)
        }
        "tts" -> Group(title = "Настройки") {
            NavRow(
                title = "Настройки озвучки",
                icon = Icons.Outlined.GraphicEq,
                value = "Голос и речь",
                hue = Hue.Pink,
                onClick = onSpeech,
            )
            // The acceleration row appears only when accelOf returns a value.
            val accel = com.zenmerex.app.core.update.NodeModules.accelOf(module)
            accel?.let {
                InfoRow("Ускорение", it)
            }
        }
    }
    // The group is left out when no parts are installed.
    if (module.installedParts.isNotEmpty()) Group(title = "Установлено") {
        for (part in module.installedParts) {
            ItemRow(
                title = partTitle(moduleId, part),
                subtitle = listOfNotNull(
                    part.version.takeIf { it.isNotBlank() },
                    part.size.takeIf { it > 0 }?.let { com.zenmerex.app.core.update.NodeModules.size(it) },
                    com.zenmerex.app.core.update.NodeModules.sourceTitle(part.source),
                ).joinToString(" · "),
                icon = Icons.Outlined.Inventory2,
                hue = Hue.Grey,
            )
        }
    }
    Group {
        // The update row shows only when canUpdate is true, and is disabled while short. The check
        // row is always there.
        if (module.canUpdate) ActionRow(
            "Обновить · ${com.zenmerex.app.core.update.NodeModules.size(module.downloadBytes)}",
            Icons.Outlined.Download,
            enabled = !module.short,
        ) {
            controller.install(module)
        }
        // Bumping refreshTick restarts polling with a forced first check.
        ActionRow("Проверить обновления", Icons.Outlined.Refresh) { refreshTick++ }
    }
    // The controller's note, when set, appears under the actions.
    controller.note?.let { Notice(it) }

    // The remove row shows only when canRemove is true. Its label lowercases just the title's
    // first letter.
    if (module.canRemove) Group {
        ActionRow("Удалить ${title.replaceFirstChar { it.lowercase() }}…", Icons.Outlined.Delete, destructive = true) {
            remove = module
        }
    }
    // This sheet names the computer by machine.host.
    remove?.let { removing ->
        RemoveModuleSheet(controller, removing, machine.host) { remove = null }
    }
}

/** A part's title: its own id, or a plain name for the module's engine. */
private fun partTitle(moduleId: String, part: com.zenmerex.app.core.update.NodeModules.Part): String {
    // A part counts as the engine by its kind or by its id prefix. For example, part "stt-base" in
    // module "stt" reads "Программа распознавания", while a part with another kind and prefix
    // keeps its id.
    val engine = part.kind == "engine" || part.id.startsWith("engine") ||
        part.id.startsWith("stt-") || part.id.startsWith("tts-") ||
        part.id.startsWith("memory-")
    return when {
        !engine -> part.id
        // The module's id chooses the name, not the part's prefix. So a "tts-" part inside
        // "memory" still reads "Программа поиска".
        moduleId == "tts" -> "Программа озвучки"
        moduleId == "stt" -> "Программа распознавания"
        moduleId == "memory" -> "Программа поиска"
        else -> "Программа"
    }
}
