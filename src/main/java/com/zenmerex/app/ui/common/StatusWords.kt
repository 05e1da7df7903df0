/*
 * Turns a chat's StatusView into Russian display text. of returns a full phrase for each status,
 * and null for Idle. note returns a shorter tag and appends the queue length. Both send Paused
 * through paused, which compares the pause end with now.
 */
package com.zenmerex.app.ui.common

import com.zenmerex.app.core.model.ChatStatus
import com.zenmerex.app.core.model.StatusView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Состояние чата словами: [of] - полное описание, [note] - краткая пометка.
 */
object StatusWords {

    fun of(v: StatusView, now: Long = System.currentTimeMillis()): String? = when (v.status) {
        ChatStatus.NeedsYou -> if (v.asksPermission) "жд\u0451т разрешения" else "жд\u0451т вашего ответа"
        ChatStatus.Working -> if (v.waitsForAssistant) "жд\u0451т ответа ассистента" else "работает"
        ChatStatus.Background -> "жд\u0451т в фоне"
        ChatStatus.Failed -> "ошибка"
        ChatStatus.Paused -> paused(v, now)
        ChatStatus.Asleep -> "спит"
        ChatStatus.Offline -> "компьютер не в сети"
        ChatStatus.Ready -> if (v.isAssignment) "поручение готово" else "готово, есть новое"
        ChatStatus.Idle -> null
    }

    /** Краткая пометка: состояние и длина очереди, либо null, если сказать нечего. */
    fun note(v: StatusView, now: Long = System.currentTimeMillis()): String? {
        val main = when (v.status) {
            ChatStatus.NeedsYou -> if (v.asksPermission) "жд\u0451т разрешения" else null
            ChatStatus.Working -> null
            ChatStatus.Background ->
                if (v.background > 1) "жд\u0451т в фоне: ${v.background}" else "жд\u0451т в фоне"
            ChatStatus.Failed -> "ошибка"
            ChatStatus.Paused -> paused(v, now)
            ChatStatus.Asleep -> "спит"
            ChatStatus.Offline -> "не в сети"
            ChatStatus.Ready, ChatStatus.Idle -> null
        }
        // Only a positive queue count is shown, so null or 0 adds nothing.
        val queued = v.queued?.takeIf { it > 0 }?.let { "в очереди $it" }
        // Both parts are joined with a middle dot, and the result is null when both are null. For
        // example, Background with background 3 and queued 2 gives "ждёт в фоне: 3 · в очереди 2".
        return listOf(main, queued).filterNotNull().joinToString(" \u00b7 ").ifBlank { null }
    }

    private fun paused(v: StatusView, now: Long): String {
        // A missing or already passed pause end falls back to the generic limit text.
        val until = v.pausedUntil?.takeIf { it > now } ?: return "пауза: лимит"
        // Если до конца паузы больше 20 часов, показывается и дата.
        val pattern = if (until - now > 20 * 3_600_000L) "d MMM, HH:mm" else "HH:mm"
        // The Russian locale gives the month names, and the formatter uses the device's default
        // time zone.
        return "пауза до " + SimpleDateFormat(pattern, Locale.forLanguageTag("ru")).format(Date(until))
    }
}
