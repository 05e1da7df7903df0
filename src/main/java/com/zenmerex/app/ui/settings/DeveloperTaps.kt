package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.text.ruPlural

/**
 * Счётчик секретных нажатий для открытия меню разработчика.
 */
internal object DeveloperTaps {
    const val NEEDED = 7

    /** Наибольшая пауза между нажатиями; после более долгой счёт начинается заново. */
    const val WINDOW_MS = 3_000L

    /**
     * Обрабатывает одно нажатие: возвращает новое число нажатий, подсказку
     * (с третьего нажатия) и признак разблокировки.
     */
    fun step(taps: Int, lastTapAt: Long, now: Long, open: Boolean): Step {
        if (open) {
            return Step(0, "Меню разработчика уже открыто — внизу «О приложении»", unlock = false)
        }
        // A gap of exactly WINDOW_MS still continues the series; only a longer pause restarts at
        // 1.
        val next = if (now - lastTapAt > WINDOW_MS) 1 else taps + 1
        // Unlocking returns 0 taps, so the count restarts if tapping continues.
        if (next >= NEEDED) {
            return Step(0, "Меню разработчика открыто — внизу «О приложении»", unlock = true)
        }
        // At next = 3, left = 4, giving the note "Ещё 4 нажатия".
        val left = NEEDED - next
        val note = if (next >= 3) {
            "Ещё $left ${left.ruPlural("нажатие", "нажатия", "нажатий")} " +
                "— и откроется меню разработчика"
        } else {
            null
        }
        return Step(next, note, unlock = false)
    }

    data class Step(val taps: Int, val note: String?, val unlock: Boolean)
}
