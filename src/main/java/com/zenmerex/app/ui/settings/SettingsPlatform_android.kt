/*
 * Builds the Android implementation of SettingsPlatform that the settings screens call into. It is
 * built once per Context, and every member captures that Context. Some members are fixed strings
 * and flags. Others send the user to system screens or the share sheet, or delete local cache
 * directories. Permission, overlay and notification-channel state live in Android's own settings,
 * so the composable members re-read that state in LifecycleResumeEffect on every resume instead of
 * keeping their own copy. AndroidPresenceSettings does the same for the draw-over-apps permission
 * and hands the result to the shared PresenceSettings screen.
 */
package com.zenmerex.app.ui.settings

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assistant
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PictureInPicture
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ZenmeRexApp
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.AndroidTalkKeeper
import com.zenmerex.app.notify.Channels
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.app.phonenode.PhoneNode
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.people.openBatterySettings
import java.io.File

/**
 * Opens the system notification screen for this app's package. FLAG_ACTIVITY_NEW_TASK lets the
 * call work when the Context is not an Activity. runCatching discards any exception from
 * startActivity, so if no screen handles the action the tap does nothing.
 */
private fun openAppNotificationSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

@Composable
fun rememberSettingsPlatform(): SettingsPlatform {
    val context = LocalContext.current
    // Keyed on context, so the object is rebuilt only when LocalContext changes. Every override
    // below captures the Context of the build that made it.
    return remember(context) {
        object : SettingsPlatform {

            override val keyStorage: String = "Android Keystore"
            override val storageNote: String =
                "Ключ аккаунта и доступы — в зашифрованном хранилище Android Keystore. " +
                    "Кэш истории — только в зашифрованном виде. Резервное копирование " +
                    "данных приложения отключено."
            /**
             * The note and dynamicColorAvailable both use the API 31 threshold, so the text and
             * the availability flag cannot disagree.
             */
            override val dynamicColorNote: String =
                if (Build.VERSION.SDK_INT >= 31) "Палитра из обоев телефона вместо акцента"
                else "Доступно с Android 12"
            override val dynamicColorAvailable: Boolean = Build.VERSION.SDK_INT >= 31

            // ── Диагностика ──
            override val thisComputerHere: Boolean
                get() = super.thisComputerHere
            /**
             * This is a getter, so it reads PhoneNode.state on every access. It returns a label
             * only once the phone node has a config, and null before that.
             */
            override val localHost: String?
                get() = if (PhoneNode.state.value.config != null) "Этот телефон" else null
            /**
             * Forwards to the interface default without change.
             */
            override fun thisMachineId(machines: Collection<MachineInfo>): String? =
                super.thisMachineId(machines)
            override val shareLogLabel: String = "Поделиться"
            /**
             * Wraps a plain-text ACTION_SEND in a chooser and adds NEW_TASK for a non-Activity
             * Context. Failures are swallowed just as in openAppNotificationSettings.
             */
            override fun shareLog(text: String) {
                runCatching {
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, text),
                            "Отправить журнал",
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }

            /**
             * Identical to shareLog except for the chooser title, so changes to one usually belong
             * in the other.
             */
            override fun shareText(text: String) {
                runCatching {
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, text),
                            "Отправить",
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }

            /**
             * Deletes two trees under filesDir and one under cacheDir. The Boolean results are
             * ignored, so a directory that is missing or only partly deleted raises no error.
             */
            override fun clearCaches() {
                File(context.filesDir, "cache-v1").deleteRecursively()
                File(context.filesDir, "spool").deleteRecursively()
                File(context.cacheDir, "dictation").deleteRecursively()
            }

            override fun openNotifySystem(c: NotifyCategory) {
                Channels.openSystem(context, c)
            }

            @Composable
            override fun rememberSystemNotify(prefs: AppPrefs): Set<NotifyCategory> {
                // Android ведёт звук и вибрацию по каналу — прочитать их из своего
                // хранилища нечего. Поэтому при каждом возврате в приложение (в т.ч.
                // после правки системной настройки) берём реальное состояние каналов.
                val systemNotify = remember { mutableStateOf<Set<NotifyCategory>>(emptySet()) }
                // Runs on every ON_RESUME, including the return from the system channel screen.
                // readBack runs before the blocked scan. The returned set is empty until the first
                // resume fills it.
                LifecycleResumeEffect(Unit) {
                    Channels.readBack(context, prefs)
                    // Keeps each category whose channel Channels.blocked reports as blocked. For
                    // example, if only one category is blocked, the result is a one-element set.
                    systemNotify.value = NotifyCategory.entries.filterTo(mutableSetOf()) {
                        Channels.blocked(context, it)
                    }
                    // LifecycleResumeEffect requires this block, and there is nothing to undo on
                    // pause.
                    onPauseOrDispose { }
                }
                return systemNotify.value
            }

            /**
             * Sound and vibration are pushed to the category's channel through Channels.apply
             * rather than stored here.
             */
            override fun notifySoundChanged(c: NotifyCategory, sound: Boolean, vibrate: Boolean) {
                Channels.apply(context, c, sound, vibrate)
            }

            override val vibration: Boolean = true
            override val inAppSound: Boolean = true

            /**
             * Only the last entry uses the client passed to its content lambda. The other lambdas
             * build their sections without it.
             */
            override val extraPages: List<SettingsExtraPage> = listOf(
                SettingsExtraPage("Подключить компьютер", "Вход в ZenmeRex на Windows по QR-коду", Icons.Outlined.QrCodeScanner, false, false, Hue.Blue, true, true) { ThisComputerPage() },
                SettingsExtraPage("Узел на этом телефоне", "Агенты прямо на телефоне, без компьютера", Icons.Outlined.PhoneAndroid, false, false, Hue.Green, true) { PhoneNodeSection() },
                SettingsExtraPage("Ассистент телефона", "Будильник, таймер и звонок по просьбе ассистента", Icons.Outlined.Assistant, showPro = true, accent = Hue.Pink) { VoiceAssistantSection() },
                SettingsExtraPage("Помощник на экране", "Лицо ассистента поверх приложений", Icons.Outlined.PictureInPicture, showPro = true, accent = Hue.Pink) { PresenceOverAppsSection() },
                SettingsExtraPage("3D-аватар", "Покрутить облачко и переключить эмоции", Icons.Outlined.ViewInAr, needsClient = true, isScreen = true) { client -> AvatarSettings(client, filled = false) },
            )

            @Composable
            override fun NotificationsBanner() {
                // Starts as true, so the banner stays hidden until the first resume has checked
                // the permission.
                val enabled = remember { mutableStateOf(true) }
                LifecycleResumeEffect(Unit) {
                    // Below API 33 there is no runtime notification permission, so notifications
                    // count as enabled. From 33 up, the POST_NOTIFICATIONS grant decides.
                    enabled.value = Build.VERSION.SDK_INT < 33 ||
                        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED
                    onPauseOrDispose { }
                }
                // The Notice shows only while the permission is missing. Its button opens the same
                // system screen as the "Звук и каналы уведомлений" row.
                if (!enabled.value) {
                    Notice(
                        "Пока это так, ни одно уведомление ZenmeRex не придёт.",
                        risk = true,
                        action = "Открыть настройки Android",
                        title = "Android запрещает приложению показывать уведомления",
                        icon = Icons.Outlined.NotificationsOff,
                        onClick = {
                            openAppNotificationSettings(context)
                        },
                    )
                }
            }

            // ── Фоновая доставка ──

            // Помощник на экране.
            override val presencePage: @Composable (HappierClient) -> Unit = { client ->
                AndroidPresenceSettings(client)
            }

            @Composable
            override fun NotificationsDelivery(prefs: AppPrefs) {
                // Чтение версии настроек перерисовывает раздел при их изменении.
                LocalPrefsVersion.current
                // The safe cast leaves container null when the application is not ZenmeRexApp.
                // The switch then only saves the preference and does not touch the background
                // service.
                val container = (context.applicationContext as? ZenmeRexApp)?.container
                // The group's rows act on Android settings directly. Only the switch changes app
                // state, through prefs.backgroundLink and the service sync.
                Group("Доставка", "Опаздывают уведомления — разрешите ZenmeRex работать в фоне " +
                    "без ограничений батареи, на OnePlus и OPPO — ещё «Автозапуск».") {
                    SwitchRow(
                        "Связь в фоне",
                        "Уведомления без Google-сервисов; в шторке будет тихое уведомление",
                        prefs.backgroundLink, Icons.Outlined.Sync, accent = Hue.Green,
                    ) { prefs.backgroundLink = it; container?.syncBackgroundService() }
                    // The row and the banner share openAppNotificationSettings, so both open the
                    // same system screen.
                    NavRow("Звук и каналы уведомлений", "В настройках Android", Icons.Outlined.Tune, accent = Hue.Grey) { openAppNotificationSettings(context) }
                    NavRow("Батарея и автозапуск", "В настройках Android", Icons.Outlined.BatteryChargingFull, accent = Hue.Grey) { openBatterySettings(context) }
                }
            }

            // ── Приватность ──

            @Composable
            override fun PrivacySection(prefs: AppPrefs) {
                // Чтение версии настроек перерисовывает раздел при их изменении.
                LocalPrefsVersion.current
                // Unwraps ContextWrapper.baseContext until it finds a MainActivity. The sequence
                // ends at the first Context that is not a ContextWrapper.
                val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
                    .filterIsInstance<MainActivity>()
                    .firstOrNull()
                // If no MainActivity is found, AppLockGroup receives a null userCheck.
                AppLockGroup(prefs, activity?.userCheck)
                Group {
                    // The switch only writes prefs.secureScreen and does nothing else itself.
                    SwitchRow("Скрывать содержимое", "Запрет скриншотов и размытый снимок в «Недавних»", prefs.secureScreen, Icons.Outlined.VisibilityOff, accent = Hue.Grey) { prefs.secureScreen = it }
                }
            }
        }
    }
}

// Разрешение «рисовать поверх приложений» нельзя выдать прямо из приложения — его дают
// только в системном списке. Читаем его при каждом возврате: настройка живёт за пределами
// приложения и без этого «разрешено / не разрешено» застыло бы в момент, когда мы вышли.
@Composable
internal fun AndroidPresenceSettings(client: HappierClient) {
    val context = LocalContext.current
    // This is a hard cast, unlike the safe cast in NotificationsDelivery. This composable
    // therefore needs the application to be ZenmeRexApp.
    val prefs = (context.applicationContext as ZenmeRexApp).container.prefs
    // Reading the permission when the state is first created makes the first frame correct before
    // any resume has happened.
    val allowed = remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    LifecycleResumeEffect(Unit) {
        allowed.value = Settings.canDrawOverlays(context)
        onPauseOrDispose { }
    }
    // Uses the face layout and passes the latest permission value. ask hands the request to
    // AndroidTalkKeeper.askOverlay, and the change is picked up when the user returns and the
    // resume effect runs.
    PresenceSettings(
        prefs, client, PresenceLayout.Face,
        overApps = PresenceOverApps(
            allowed = allowed.value,
            ask = { AndroidTalkKeeper.askOverlay(context) },
        ),
    )
}
