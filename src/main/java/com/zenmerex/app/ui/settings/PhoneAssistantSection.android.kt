/*
 * Builds the settings section for the phone assistant: role status, background-window and overlay
 * permissions, a role probe and a trial request, calendar and call access, a quick-settings tile,
 * a home-screen shortcut and the request log. PhoneAssistantGroup keeps local state copied from
 * system checks. refresh() reloads all of it on every resume and after the calendar permission
 * result, while the call permission, probe end, calendar choice and shortcut request re-read only
 * their own values. RoleProbe's running flow picks which probe row shows progress and disables
 * both probe buttons while a run is active. PhoneLogRow owns its own store and sheet state.
 */
package com.zenmerex.app.ui.settings

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.AddToHomeScreen
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.AppSettingsAlt
import androidx.compose.material.icons.outlined.Assistant
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.zenmerex.app.core.phone.PhoneLog
import com.zenmerex.app.phone.AssistantEntrances
import com.zenmerex.app.phone.BackgroundWindows
import com.zenmerex.app.phone.PhoneAssistant
import com.zenmerex.app.phone.PhoneIntents
import com.zenmerex.app.phone.PhoneLogStore
import com.zenmerex.app.phone.RoleProbe
import com.zenmerex.app.phone.RoleProbeService
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.ActionItemRow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.RowActionProgress
import com.zenmerex.app.ui.common.RowDivider
import kotlinx.coroutines.delay

/**
 * Starts the first intent that launches without throwing, then stops; if every intent throws,
 * nothing opens and no error is shown. For example, where the default-apps screen is missing, the
 * next intent in the list (voice input settings) is tried. FLAG_ACTIVITY_NEW_TASK is added to each
 * intent before launching it, because the context comes from LocalContext.
 */
private fun openFirst(context: Context, vararg intents: Intent) {
    for (i in intents) try {
        context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return
    } catch (_: Throwable) {
    }
}

/**
 * Formats epoch milliseconds as 24-hour time in the device's default time zone, for example
 * "14:05". Locale.US keeps the digits ASCII, and a new formatter is built on each call.
 */
private fun hhmm(at: Long): String = java.text.SimpleDateFormat("HH:mm", java.util.Locale.US)
    .format(java.util.Date(at))

/**
 * Shown in place of the "Добавлено" button once the tile or shortcut exists.
 */
@Composable
private fun Added() = AppText(
    "Добавлено ✓",
    color = MaterialTheme.colorScheme.primary,
    style = MaterialTheme.typography.bodyMedium,
)

@Composable
fun PhoneAssistantGroup() {
    val context = LocalContext.current
    val isAssistant = remember { mutableStateOf(false) }
    val canDrawOverlays = remember { mutableStateOf(false) }
    // Null means the direct check gave no answer, so the status falls back to probeOk.
    val backgroundAllowed = remember { mutableStateOf<Boolean?>(null) }
    // Null leaves the background-window status blank unless backgroundAllowed has an answer.
    val probeOk = remember { mutableStateOf<Boolean?>(null) }
    val calendarAllowed = remember { mutableStateOf(false) }
    val calendars = remember { mutableStateOf(emptyList<PhoneIntents.Cal>()) }
    // Stored calendar id; -1 is the "Спрашивать" option in the picker below.
    val chosenCalendar = remember { mutableStateOf<Long?>(null) }
    val callAllowed = remember { mutableStateOf(false) }
    val pinned = remember { mutableStateOf(false) }
    // Bumped on each shortcut request; it is the key that restarts the polling effect below.
    val pinAskedCount = remember { mutableIntStateOf(0) }

    // Re-reads every status from the system in one pass. The reads are independent, so their order
    // does not matter.
    fun refresh() {
        isAssistant.value = PhoneAssistant.isAssistant(context)
        canDrawOverlays.value = Settings.canDrawOverlays(context)
        backgroundAllowed.value = BackgroundWindows.allowed(context)
        probeOk.value = RoleProbe.probe(context)
        calendarAllowed.value = PhoneIntents.calendarAllowed(context)
        calendars.value = PhoneIntents.calendars(context)
        chosenCalendar.value = PhoneIntents.chosenCalendar(context)
        callAllowed.value = PhoneIntents.callAllowed(context)
        pinned.value = AssistantEntrances.pinned(context)
    }

    // Возвращаемся из любого экрана — решение пользователя должно сразу отразиться в статусах.
    LifecycleResumeEffect(Unit) {
        refresh()
        onPauseOrDispose { }
    }
    // Результат запроса на ярлык не приходит — раз в секунду, до 30 раз, смотрим, не появился ли он.
    LaunchedEffect(pinAskedCount.intValue) {
        // Zero means no shortcut has been requested yet, so the first composition does not poll.
        if (pinAskedCount.intValue == 0) return@LaunchedEffect
        // Once pinned turns true, the remaining iterations skip the delay, so the loop ends at
        // once. For example, if the shortcut appears after 3 s, iterations 4 to 30 do nothing. A
        // new request changes the key, which cancels this run and starts a fresh 30 seconds.
        repeat(30) {
            if (!pinned.value) {
                delay(1_000)
                pinned.value = AssistantEntrances.pinned(context)
            }
        }
    }

    // The current probe run, or null when idle. Its kind decides which row shows progress, and its
    // at field is the start time shown.
    val probe by RoleProbe.running.collectAsState()
    // remember keeps one flow per composition, so it is not rebuilt on each recomposition.
    val probeLast by remember { RoleProbe.lastFlow(context) }.collectAsState()
    val probeTrial by remember { RoleProbe.trialLine(context) }.collectAsState()
    val tileAdded by remember { AssistantEntrances.tileAdded(context) }.collectAsState()

    // Проба закончилась — перепроверяем результат.
    LaunchedEffect(probe) {
        if (probe == null) probeOk.value = RoleProbe.probe(context)
    }
    // Ignores the per-permission result map and reloads everything, because the calendar list and
    // the stored choice can change with access.
    val calendarPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { refresh() }
    // Only the call status depends on this permission, so only it is re-read.
    val callPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { callAllowed.value = PhoneIntents.callAllowed(context) }

    // A package URI that points the settings intents below at this app's own pages.
    val appUri = Uri.parse("package:${context.packageName}")

    Group {
        NavRow(
            title = "Цифровой ассистент",
            icon = Icons.Outlined.Assistant,
            value = when {
                // Below API 31 this text is shown whatever isAssistant says; tapping still opens
                // settings.
                Build.VERSION.SDK_INT < 31 -> "С Android 12"
                isAssistant.value -> "ZenmeRex"
                else -> "Другое приложение"
            },
            tint = Hue.Pink,
            onClick = {
                openFirst(
                    context,
                    Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
                    Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
                    Intent(Settings.ACTION_SETTINGS),
                )
            },
        )
        RowDivider()

        NavRow(
            title = "Окна из фона",
            subtitle = when {
                // Vendor checks run in order, so a device matched by xiaomi() never reaches the
                // colorOs() text.
                BackgroundWindows.xiaomi() -> "«Открывать новые окна, когда запущено в фоновом режиме»"
                BackgroundWindows.colorOs() -> "«Всплывающие окна» в разрешениях ZenmeRex; проверьте «Пробной просьбой»"
                else -> "Разрешения ZenmeRex"
            },
            icon = Icons.AutoMirrored.Outlined.OpenInNew,
            value = when {
                // A direct answer wins; the probe result counts only when backgroundAllowed is
                // null. Example: backgroundAllowed null and probeOk false gives "Нет"; both null
                // shows no value.
                backgroundAllowed.value != null -> if (backgroundAllowed.value == true) "Разрешено" else "Нет"
                probeOk.value == true -> "Проверено"
                probeOk.value == false -> "Нет"
                else -> null
            },
            tint = Hue.Blue,
            onClick = { BackgroundWindows.open(context) },
        )
        RowDivider()

        // The status comes from Settings.canDrawOverlays at the last refresh. If the overlay
        // screen cannot open, the app details page is tried.
        NavRow(
            title = "Поверх других окон",
            icon = Icons.Outlined.Layers,
            value = if (canDrawOverlays.value) "Разрешено" else "Нет",
            tint = Hue.Violet,
            onClick = {
                openFirst(
                    context,
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, appUri),
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri),
                )
            },
        )
        RowDivider()

        NavRow(
            title = "ZenmeRex в настройках телефона",
            subtitle = "Всплывающие окна в фоне, автозапуск, батарея",
            icon = Icons.Outlined.AppSettingsAlt,
            tint = Hue.Grey,
            onClick = { openFirst(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri)) },
        )
    }

    Group(
        footer = "Нажмите «Проверить» и сразу сверните ZenmeRex. Через 15 секунд он поставит будильник на 2 минуты вперёд и откроет «Часы» — так видно, разрешает ли телефон ZenmeRex открывать экраны, когда он свёрнут. Будильник потом удалите в «Часах».",
    ) {
        // Only a Check run shows progress here. During a Trial run this row keeps its last text,
        // but its button is disabled because probe is not null.
        val probeHere = probe?.takeIf { it.kind == RoleProbe.Kind.Check }
        ActionItemRow(
            title = "Проверка роли",
            subtitle = if (probeHere != null) {
                "Запущено в ${hhmm(probeHere.at)} — сверните ZenmeRex, через 15 секунд он поставит будильник"
            } else {
                probeLast ?: "Ещё не проверяли"
            },
            icon = Icons.Outlined.FactCheck,
            tint = Hue.Green,
        ) {
            // Progress replaces the button for the whole run, so the same kind of probe cannot be
            // started twice.
            if (probeHere != null) RowActionProgress(null) else RowActionButton(
                "Проверить",
                enabled = probe == null,
                onClick = { RoleProbeService.start(context) },
            )
        }
        RowDivider()

        // Mirrors the check row: only a Trial run shows progress here, and any active run disables
        // the button.
        val trialHere = probe?.takeIf { it.kind == RoleProbe.Kind.Trial }
        ActionItemRow(
            title = "Пробная просьба",
            subtitle = if (trialHere != null) {
                "Запущено в ${hhmm(trialHere.at)} — сверните ZenmeRex: через 15 секунд будильник, как по просьбе ассистента"
            } else {
                // Falls back to the instructions until a trial result has been recorded.
                probeTrial
                    ?: "Сверните ZenmeRex: будильник через 2 минуты, как по просьбе ассистента, и «Отменить» в уведомлении"
            },
            icon = Icons.Outlined.Alarm,
            tint = Hue.Amber,
        ) {
            if (trialHere != null) RowActionProgress(null) else RowActionButton(
                "Попросить",
                enabled = probe == null,
                onClick = { RoleProbeService.trial(context) },
            )
        }
    }

    Group(
        title = "Просьбы ассистента",
        footer = "Ассистент может поставить будильник или таймер, добавить событие, открыть приложение или настройки. Сразу — если ZenmeRex выбран цифровым ассистентом, телефон пускает его окна из фона и вы просили с этого телефона. Иначе, и для звонка всегда, — после вашего нажатия.",
    ) {
        // Three states: no access offers a permission request; access with an empty calendar list
        // opens the app details; otherwise a picker appears.
        if (!calendarAllowed.value) {
            ActionItemRow(
                title = "Календарь",
                subtitle = "Без доступа — через форму календаря",
                icon = Icons.Outlined.Event, tint = Hue.Blue,
            ) {
                RowActionButton("Разрешить", onClick = {
                    calendarPermission.launch(
                        arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
                    )
                })
            }
        } else if (calendars.value.isEmpty()) {
            NavRow(
                title = "Календарь",
                subtitle = "На телефоне нет календаря для записи — события через форму",
                icon = Icons.Outlined.Event, value = "Разрешено", tint = Hue.Blue, onClick = {
                    openFirst(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri))
                },
            )
        } else {
            val stored = chosenCalendar.value
            // The stored choice is resolved against the current calendar ids. A null result
            // selects the -1 "ask" option.
            val shown = PhoneIntents.pickCalendar(stored, calendars.value.map { it.id })
            // After each selection the stored value is read back, so the row shows what was
            // actually saved.
            PickerRow(
                title = "Календарь для событий",
                options = buildList {
                    // -1 shares the Long id space with real calendar ids and stands for opening
                    // the calendar form each time.
                    add(Option(-1L, "Спрашивать", "Открывать форму календаря"))
                    calendars.value.forEach { add(Option(it.id, it.name, it.account)) }
                },
                selected = shown ?: -1L,
                subtitle = calendarSubtitle(stored, calendars.value),
                icon = Icons.Outlined.CalendarMonth, tint = Hue.Violet,
                onSelect = {
                    PhoneIntents.chooseCalendar(context, it)
                    chosenCalendar.value = PhoneIntents.chosenCalendar(context)
                },
            )
        }
        RowDivider()

        // Once granted, the row only links to the app details, since the permission cannot be
        // revoked from here.
        if (callAllowed.value) {
            NavRow(
                title = "Звонки",
                subtitle = "Звонок сразу после вашего «Позвонить»",
                icon = Icons.Outlined.Call, value = "Разрешено", tint = Hue.Green, onClick = {
                    openFirst(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri))
                },
            )
        } else {
            ActionItemRow(
                title = "Звонки",
                subtitle = "Без доступа — номер набирается, звоните вы",
                icon = Icons.Outlined.Call, tint = Hue.Green,
            ) {
                RowActionButton("Разрешить", onClick = {
                    callPermission.launch(Manifest.permission.CALL_PHONE)
                })
            }
        }
    }

    Group {
        // When tiles cannot be added from the app, a static row gives manual steps, and its click
        // does nothing.
        if (AssistantEntrances.canAddTile()) {
            ActionItemRow(
                title = "Плитка в шторке",
                subtitle = "«Ассистент» открывает чат ассистента",
                icon = Icons.Outlined.Dashboard,
            ) {
                // tileAdded may be null; only true shows the label, and null or false keeps the
                // button.
                if (tileAdded == true) Added() else RowActionButton(
                    "Добавить",
                    onClick = { AssistantEntrances.addTile(context) },
                )
            }
        } else {
            ItemRow(
                title = "Плитка в шторке",
                subtitle = "Шторка → карандаш → «Ассистент»",
                icon = Icons.Outlined.Dashboard,
                onClick = {},
            )
        }
        // The divider sits inside the check, so no stray divider appears when pinning is not
        // supported.
        if (AssistantEntrances.canPin(context)) {
            RowDivider()
            ActionItemRow(
                title = "Ярлык на рабочем столе",
                subtitle = "«Ассистент» открывает чат ассистента",
                icon = Icons.Outlined.AddToHomeScreen,
            ) {
                // The request gives no result back, so the counter is bumped to start the polling
                // effect.
                if (pinned.value) Added() else RowActionButton("Добавить", onClick = {
                    AssistantEntrances.pin(context)
                    pinAskedCount.intValue++
                })
            }
        }
        RowDivider()
        PhoneLogRow()
    }
}

/**
 * Подпись выбора календаря: что случится с событием при текущем выборе.
 */
fun calendarSubtitle(chosen: Long?, calendars: List<PhoneIntents.Cal>): String {
    // A stored id that is neither -1 nor in the list means the calendar was removed. For example,
    // chosen 5 with ids [3] returns the "no longer exists" text before pickCalendar is consulted.
    if (chosen != null && chosen != -1L && calendars.none { it.id == chosen }) {
        return "Выбранного календаря больше нет — выберите другой"
    }
    val shown = PhoneIntents.pickCalendar(chosen, calendars.map { it.id })
    return when {
        // first throws if shown is not among the calendars, so this relies on pickCalendar
        // returning one of the ids passed to it.
        shown != null -> "События добавляются в «${calendars.first { it.id == shown }.name}» без формы"
        // Also true for null, so nothing stored reads as "not chosen", while an explicit -1 reads
        // as "ask".
        chosen != -1L -> "Не выбран — откроется форма календаря"
        else -> "Спрашивать: откроется форма календаря"
    }
}

/**
 * Строка журнала просьб; по нажатию открывает лист с журналом и его копированием.
 */
@Composable
private fun PhoneLogRow() {
    val context = LocalContext.current
    // remember keeps one store per composition, shared by the live list and the copy action.
    val store = remember { PhoneLogStore(context) }
    val entries by remember { store.live() }.collectAsState()
    var open by remember { mutableStateOf(false) }

    NavRow(
        title = "Журнал просьб",
        subtitle = "Что телефон сделал с последними просьбами и почему",
        icon = Icons.Outlined.Description,
        value = entries.size.takeIf { it > 0 }?.toString(),
        tint = Hue.Grey,
        onClick = { open = true },
    )
    if (open) {
        AdaptiveSheet(onDismiss = { open = false }) {
            // Lives inside the sheet content, so it resets to false each time the sheet is opened
            // again.
            var copied by remember { mutableStateOf(false) }
            AppText("Журнал просьб", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp))
            // The weight with fill = false lets a long log take the remaining height and scroll. A
            // short log does not stretch, and the action group below stays in view.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 12.dp)) {
                if (entries.isEmpty()) {
                    // An empty log still shows an empty group, which keeps the layout steady.
                    Group { }
                } else {
                    Group {
                        // SelectionContainer lets the user select and copy parts of the monospace
                        // log by hand.
                        SelectionContainer {
                            AppText(
                                PhoneLog.text(entries, emptyList()).trim(),
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                            )
                        }
                    }
                }
            }
            // Действия — отдельной группой с отступом.
            Group(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp)) {
            // Read once when the sheet opens. It is set to null after a reset, which hides the
            // retry row.
            val dismissWorks = remember { mutableStateOf(RoleProbe.dismissWorks(context)) }
            // Only an explicit false shows the row; null or true keeps it hidden.
            if (dismissWorks.value == false) {
                ActionItemRow(
                    title = "Отмена будильника",
                    subtitle = "«Часы» не сняли будильник — «Отменить» открывает их список",
                ) {
                    RowActionButton("Пробовать снова", onClick = {
                        RoleProbe.resetDismissWorks(context)
                        dismissWorks.value = null
                    })
                }
                RowDivider()
            }
            ActionItemRow(
                title = "Скопировать журнал",
                subtitle = if (copied) "Скопировано — вставьте его в сообщение" else "В нём названия событий, подписи будильников и номера для звонков, модель телефона и версия ZenmeRex",
            ) {
                RowActionButton(
                    if (copied) "Ещё раз" else "Скопировать",
                    onClick = {
                        val all = store.text()
                        try {
                            // The !! throws when no clipboard service is returned. The catch below
                            // then swallows the error, and copied stays false.
                            context.getSystemService(ClipboardManager::class.java)!!
                                .setPrimaryClip(ClipData.newPlainText("Журнал просьб ZenmeRex", all))
                            // Set only after the clip was placed, so the button text changes to
                            // "Ещё раз" only on success.
                            copied = true
                        } catch (_: Throwable) { }
                    },
                )
            }
            }
        }
    }
}
