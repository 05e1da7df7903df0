package com.zenmerex.app.core.net

/**
 * Решение о probe маршрута по смене сети.
 */
object NetworkRoute {
    enum class Step { None, Back, Check }

    /** [last] - маршрут на паузе, [now] - маршрут сейчас, [woke] - пробуждение. */
    fun step(last: String?, now: String?, woke: Boolean): Step =
        when {
            // Нет маршрута - нечего проверять.
            now == null -> Step.None
            woke -> Step.Check
            // Прежнего маршрута не было.
            last == null -> Step.Back
            last != now -> Step.Check
            else -> Step.None
        }
}
