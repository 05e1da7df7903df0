/*
 * Shows and controls the node that runs on this phone, with its state read from the flow
 * PhoneNode.state and redrawn on each emission. The page shows exactly one of three views: install
 * progress, an install card, or the node's controls. Actions go straight to PhoneNode calls
 * (beginInstall, start, stop, beginUninstall), and each screen polls so that its state keeps up
 * while it is open. Two pieces of local state decide whether the log sheet and the delete dialog
 * are shown, and both are drawn after the main Column.
 */
package com.zenmerex.app.phonenode

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DeveloperMode
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ZenmeRexApp
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.LogSheet
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.ProgressBar
import com.zenmerex.app.ui.common.TextBlock
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.settings.ObjectHeader
import kotlinx.coroutines.delay

/**
 * A permissions note shared by two texts: it is added to the end of the install card's text and to
 * the footnote of the control group.
 */
private const val PERMISSIONS = "Агенты на этом телефоне работают с правами приложения и видят то же, что оно."

/**
 * Страница узла на этом телефоне: [ObjectHeader] с состоянием узла, под ним — ход установки,
 * карточка установки или группы управления узлом, ошибка, журнал и подтверждение удаления.
 */
@Composable
fun PhoneNodePage(client: HappierClient) {
    // The same context is captured by the refresh loop, the button lambdas and the preferences
    // lookup below.
    val context = LocalContext.current
    val state by PhoneNode.state.collectAsState()
    // This flag only opens the confirmation dialog; uninstalling starts after the user confirms
    // there.
    val confirmUninstall = remember { mutableStateOf(false) }
    // Null means the log sheet is hidden, and any non-null text opens it with that text.
    val shownLog = remember { mutableStateOf<String?>(null) }

    // Пока страница открыта, состояние узла перечитывается раз в 3 секунды.
    LaunchedEffect(Unit) {
        // The key is Unit, so recomposition does not restart this loop; it ends when the page
        // leaves composition and the coroutine is cancelled at delay.
        while (true) {
            PhoneNode.refresh(context)
            delay(3000)
        }
    }
    // Assumes the application object is ZenmeRexApp; any other application class throws
    // ClassCastException here.
    val prefs = (context.applicationContext as ZenmeRexApp).container.prefs

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ObjectHeader(
            icon = Icons.Outlined.PhoneAndroid,
            hue = Hue.Green,
            title = PlatformInfo.model,
            online = state.running,
            status =
                when {
                    // The order of these checks matters: a running install wins over a missing
                    // config, so a reinstall with a config present still shows the installing
                    // status.
                    state.busy != null -> "устанавливается"
                    // When a config exists, for example running with payload 1.2, the parts join
                    // as "работает · ZenmeRex 1.2"; a null payload leaves only the first part.
                    state.config == null -> "не установлен"
                    else -> listOfNotNull(
                        if (state.running) "работает" else "выключен",
                        state.config?.payload?.let { "ZenmeRex $it" },
                    ).joinToString(" \u00b7 ")
                },
        )

        // Copied into a local so that the null check below lets busy.step and busy.fraction be
        // used directly.
        val busy = state.busy
        // The three branches exclude each other: in progress, not installed, installed.
        if (busy != null) {
            Group(footnote = "Можно уйти с этого экрана: установка продолжится.") {
                // The current step is shown with an ellipsis after it.
                TextBlock("${busy.step}\u2026")
                ProgressBar(busy.fraction, modifier = Modifier.padding(16.dp))
            }
        } else if (state.config == null) {
            CardSurface(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    AppText(
                        "Скачает около 210 МБ и займёт около 0,8 ГБ. Агенты будут работать прямо на телефоне, " +
                            "даже с выключенным экраном; одна беседа занимает около 1,3 ГБ памяти. " +
                            "Агент — OpenCode на бесплатной модели, входить не нужно. $PERMISSIONS",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The first install calls the same beginInstall as the later "update and
                    // reconnect" row.
                    PillButton(
                        "Установить и включить",
                        onClick = { PhoneNode.beginInstall(context, client, prefs) },
                        modifier = Modifier.fillMaxWidth(),
                        size = ButtonSize.Large,
                    )
                }
            }
        } else {
            Group(
                footnote = "Новый чат на «Этот телефон» — с агентом OpenCode в папке /root/work. $PERMISSIONS",
            ) {
                // Only one of the two power rows is shown, chosen by state.running, so the row
                // flips after the next refresh.
                if (state.running) {
                    ItemRow(
                        "Выключить",
                        null,
                        Icons.Outlined.PowerSettingsNew,
                        hue = Hue.Grey,
                        onClick = { PhoneNode.stop(context) },
                    )
                } else {
                    ItemRow(
                        "Включить",
                        null,
                        Icons.Outlined.PlayArrow,
                        hue = Hue.Green,
                        onClick = { PhoneNode.start(context) },
                    )
                }
                // A reinstall over an existing config; while it runs, state.busy switches the page
                // to the progress view.
                ItemRow(
                    "Обновить и подключить заново",
                    null,
                    Icons.Outlined.Sync,
                    hue = Hue.Blue,
                    onClick = { PhoneNode.beginInstall(context, client, prefs) },
                )
            }
            // remember(context) keeps the same lambda across recompositions; the log tail is read
            // when the row is tapped, and putting it into shownLog opens the sheet.
            BackgroundGroup(
                onLog = remember(context) {
                    { shownLog.value = NodeLog.tail(PhoneNode.layout(context)) }
                },
            )
            // Tapping only raises the confirmation flag.
            Group {
                ActionRow(
                    "Удалить узел",
                    Icons.Outlined.DeleteOutline,
                    true,
                    onClick = { confirmUninstall.value = true },
                )
            }
        }

        val error = state.error
        // The error is shown under whichever branch is active, including during an install.
        if (error != null) Notice(text = "Не получилось: $error", error = true)
    }

    // Drawn outside the Column as an overlay; dismissing it clears the text and so hides it.
    shownLog.value?.let { text ->
        LogSheet("Журнал узла", text, onDismiss = { shownLog.value = null })
    }

    if (confirmUninstall.value) {
        AlertDialog(
            onDismissRequest = { confirmUninstall.value = false },
            confirmButton = {
                TextButton({
                    // The flag is cleared before uninstalling so that the dialog closes at once.
                    confirmUninstall.value = false
                    PhoneNode.beginUninstall(context, prefs)
                }) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton({ confirmUninstall.value = false }) { Text("Отмена") }
            },
            title = { Text("Удалить узел?") },
            text = { Text("Агенты на этом телефоне перестанут быть доступны. Их данные внутри контейнера останутся.") },
            danger = true,
        )
    }
}

/**
 * Группа про работу узла в фоне: журнал узла, снятие ограничения батареи (пока оно действует)
 * и переход в параметры разработчика.
 */
@Composable
private fun BackgroundGroup(onLog: () -> Unit) {
    val context = LocalContext.current
    // getSystemService can return null; the checks below then count as not exempt.
    val power = context.getSystemService(PowerManager::class.java)
    // The starting value is read once, so the first frame is correct before the polling loop runs.
    val ignoring = remember { mutableStateOf(power?.isIgnoringBatteryOptimizations(context.packageName) == true) }
    // Polling notices the change after the user comes back from the system exemption prompt, since
    // nothing else tells the page.
    LaunchedEffect(Unit) {
        // Перечитываем раз в 2 секунды, пока группа на экране.
        while (true) {
            ignoring.value = power?.isIgnoringBatteryOptimizations(context.packageName) == true
            delay(2000)
        }
    }

    Group(
        footnote =
            "Иначе Android может остановить узел, когда экран выключен. На ColorOS ещё: «Использование батареи» → " +
                "«Разрешить фоновую активность» и «Автозапуск», а в «Параметрах разработчика» — " +
                "«Отключить ограничения дочерних процессов». Если система всё же остановит узел, он включится сам в " +
                "течение 20 минут.",
    ) {
        NavRow(title = "Журнал узла", icon = Icons.Outlined.Description, hue = Hue.Grey, onClick = onLog)
        // The row goes away once the app is exempt from battery optimizations.
        if (!ignoring.value) {
            NavRow(
                title = "Не ограничивать в фоне",
                subtitle = "батарея ограничивает работу",
                icon = Icons.Outlined.BatteryChargingFull,
                hue = Hue.Amber,
                onClick = {
                    runCatching {
                        // The URI is "package:" followed by this app's package name; NEW_TASK is
                        // added because the context may not be an activity, and runCatching drops
                        // any failure to start the activity without a message.
                        context.startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:${context.packageName}"),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                },
            )
        }
        NavRow(
            title = "Параметры разработчика",
            icon = Icons.Outlined.DeveloperMode,
            hue = Hue.Grey,
            onClick = {
                runCatching { context.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onFailure { AppLog.w("PhoneNode", "developer options did not open", it) }
            },
        )
    }
}
