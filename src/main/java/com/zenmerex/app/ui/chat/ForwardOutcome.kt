package com.zenmerex.app.ui.chat

/** Исход попытки переслать в чат. */
class ForwardOutcome(
    val ok: Boolean,
    val text: String,
    // Стоит ли повторить; по умолчанию — при неудаче.
    val again: Boolean = !ok,
    // Переслано, но без части файлов.
    val partial: Boolean = false,
)
