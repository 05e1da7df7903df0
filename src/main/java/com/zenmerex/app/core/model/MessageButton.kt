package com.zenmerex.app.core.model

/**
 * Кнопка под сообщением агента — маркер из [MessageButtons]. [Speak] — «прочитать вслух».
 */
sealed interface MessageButton {
    /**
     * Speak carries no data, so one shared instance serves every message.
     */
    data object Speak : MessageButton

    /**
     * Поставить напоминание. [localId] — стабильный ключ, по которому клиент узнаёт
     * «поставлено» в очереди. [label] — текст кнопки от агента (может начинаться с эмодзи);
     * null — бейдж строится из [at] (см. [MessageButtons.label]).
     */
    data class Reminder(val at: Long, val text: String, val localId: String, val scheduled: Boolean, val label: String?) : MessageButton
}
