package com.zenmerex.app.core.voice

/** Ошибка/недоступность сервиса распознавания. [retryable] — можно ли повторить запрос. */
class SttException(message: String, val retryable: Boolean) : Exception(message)
