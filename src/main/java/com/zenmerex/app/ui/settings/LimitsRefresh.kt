package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.CircleButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Обновление лимитов как обычное действие: один запрос за раз, а флаг
 * [running] общий для всех, кто на него смотрит.
 */
object LimitsRefresh {

    /** Идёт ли запрос лимитов — именно по нему крутятся все кружки/стрелки. */
    val running = MutableStateFlow(false)

    fun start(client: HappierClient, scope: CoroutineScope) {
        // Только один запрос за раз: повтор поверх уже идущего пропускаем.
        if (running.value) return
        // Set before launching, so a second call that arrives before the coroutine runs is already
        // skipped.
        running.value = true
        scope.launch {
            // Ошибки не прерывают обновление: второй шаг выполняется в любом случае.
            runCatching { client.refreshUsageIfStale(0L) }
            runCatching { client.accounts.refreshUsage() }
            // Cleared only after both steps, so the spinners keep turning through the second
            // refresh too.
            running.value = false
        }
    }
}

/**
 * Кнопка обновления лимитов. Пока опрос идёт, кнопка неактивна.
 */
@Composable
fun LimitsRefreshButton(client: HappierClient) {
    // This scope is cancelled when the button leaves composition.
    val scope = rememberCoroutineScope()
    // The button's enabled state follows this shared flag, so taps while a poll is running are
    // ignored.
    val refreshing by LimitsRefresh.running.collectAsState()
    CircleButton(
        icon = Icons.Outlined.Refresh,
        contentDescription = if (refreshing) "Обновляю лимиты" else "Обновить лимиты",
        enabled = !refreshing,
        onClick = { LimitsRefresh.start(client, scope) },
    )
}
