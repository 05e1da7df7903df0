package com.zenmerex.app.core.outbox

/**
 * Результат попытки отправить сообщение.
 */
enum class SendFailure {
    /** Нет связи/истёк таймаут/временный отказ — можно повторить. */
    Transient,

    /** Окончательный отказ — не повторяем. */
    Permanent,
}
