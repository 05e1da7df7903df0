package com.zenmerex.app.core.outbox

object SendBackoff {
    /** Задержки по номеру попытки: 2s, 5s, 10s, 20s, 40s, 60s (кап). */
    private val stepsMs = longArrayOf(2_000, 5_000, 10_000, 20_000, 40_000, 60_000)

    /** Пауза перед попыткой [attempt] (1-based). */
    fun delayMs(attempt: Int): Long {
        // Attempt 0 or below gives 2s. Attempt 6 onward stays at the 60s cap.
        val idx = (attempt - 1).coerceIn(0, stepsMs.size - 1)
        return stepsMs[idx]
    }
}
