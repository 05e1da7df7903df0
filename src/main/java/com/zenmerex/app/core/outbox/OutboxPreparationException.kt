package com.zenmerex.app.core.outbox

/** Ошибка подготовки локального payload. [retryable] — можно ли повторить попытку. */
class OutboxPreparationException(
    message: String,
    val retryable: Boolean,
    cause: Throwable? = null,
) : Exception(message, cause)
