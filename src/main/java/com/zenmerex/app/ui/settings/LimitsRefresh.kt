package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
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
