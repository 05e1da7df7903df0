/*
 * Shows a settings group that turns app lock on or off and picks when it locks: on launch only, or
 * also after a chosen idle time. The lock mode and idle minutes are read from prefs on each
 * composition and written back from each row's callback. Availability comes from the optional
 * check. When the check is null or reports a reason, the switch is disabled and shown off, and
 * that reason starts the summary. An effect refreshes the check and then bumps a counter, so the
 * group re-reads the check's state.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.lock.UserCheck
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.SwitchRow

/** Промежутки простоя, после которых — блок («Простой»). */
private val IDLE_MINUTES = listOf(1, 5, 15, 30, 60)

/**
 * Настройка блокировки приложения: вкл/выкл и режим; подтверждение через [check],
 * null — блокировка здесь недоступна.
 */
@Composable
fun AppLockGroup(
    prefs: AppPrefs,
    check: UserCheck?,
    title: String = "Блокировка приложения",
) {
    // Перекомпоновка при изменении настроек.
    LocalPrefsVersion.current
    // Повторная проверка [check]; счётчик заставляет перечитать её состояние.
    val refresh = remember { mutableIntStateOf(0) }
    // Keyed on check, so it runs again only when a different check instance is passed in. The
    // counter is bumped after refresh, so the recomposition it triggers sees the refreshed state.
    LaunchedEffect(check) {
        check?.refresh()
        refresh.intValue++
    }
    // Reading the counter here subscribes this composable to it; without this read, the bump would
    // not cause a recomposition.
    @Suppress("UNUSED_EXPRESSION") refresh.intValue

    // The check's own reason comes first, then the fixed message for a null check. A check that
    // gives no reason yields null, which means the lock is available.
    val unavailable = check?.unavailable()
        ?: if (check == null) "Здесь блокировка не работает" else null
    val mode = AppLock.Mode.of(prefs.appLockMode)
    val method = check?.method()
    val summary = buildString {
        // When the lock is unavailable, the confirmation method is left out even if the check
        // reports one.
        if (unavailable != null) append("$unavailable. ")
        else if (method != null) append("Подтверждение — $method. ")
        append("Агенты продолжат работать, уведомления придут без текста. Не заменяет ключ восстановления.")
    }

    // The title is passed only when it differs from the default, since the switch row already
    // shows that text.
    Group(title.takeIf { it != "Блокировка приложения" }, summary) {
        val subtitle = "При запуске и после 30 секунд в фоне"
        // Переключение не меняет сохранённый период простоя.
        SwitchRow(
            title = "Блокировка приложения",
            checked = mode != AppLock.Mode.Off && unavailable == null,
            icon = Icons.Outlined.Lock, hue = Hue.Leaf,
            enabled = unavailable == null,
        ) { on ->
            prefs.appLockMode = (if (on) AppLock.Mode.Open else AppLock.Mode.Off).id
            // При выключении снимаем текущую блокировку.
            if (!on) AppLock.current?.unlocked()
        }
        // These rows are hidden while the lock is unavailable, even if the stored mode is not Off.
        // The stored mode is left unchanged.
        if (mode != AppLock.Mode.Off && unavailable == null) {
            PickerRow(
                label = "Блокировать",
                options = listOf(
                    Option(
                        AppLock.Mode.Open, AppLock.Mode.Open.title, subtitle,
                        short = "При запуске",
                    ),
                    Option(
                        AppLock.Mode.Idle, AppLock.Mode.Idle.title,
                        "$subtitle, а также после ${prefs.appLockIdleMinutes} мин без действий в приложении",
                        short = "При запуске и простое",
                    ),
                ),
                selected = mode,
                icon = Icons.Outlined.Timer, hue = Hue.Blue,
            ) { prefs.appLockMode = it.id }
            if (mode == AppLock.Mode.Idle) {
                PickerRow(
                    label = "Простой",
                    options = IDLE_MINUTES.map { Option(it, "$it мин", null) },
                    selected = prefs.appLockIdleMinutes,
                    icon = Icons.Outlined.HourglassEmpty, hue = Hue.Violet,
                ) { prefs.appLockIdleMinutes = it }
            }
        }
    }
}
