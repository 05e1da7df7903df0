package com.zenmerex.app.ui.chat

import java.time.Instant
import java.time.ZoneId

/** Пауза чата с агентом: время окончания и действия. */
internal class PauseMenu(
    val until: Long?,
    val waiting: Boolean,
    val onPause: () -> Unit,
    val onResume: () -> Unit,
) {
    /** Время окончания паузы в местном часовом поясе или пустая строка. */
    val untilText: String
        get() = until?.let {
            // Seconds and nanos are zeroed so toString gives HH:mm, e.g. 14:05.
            Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())
                .toLocalTime().withSecond(0).withNano(0).toString()
        } ?: ""
}
