package com.zenmerex.app.core.sync

/** Исход запроса взятия канала. */
sealed interface TakeResult {
    /** Канал взят. */
    data object Taken : TakeResult
    /** Взять не удалось; [message] — причина. */
    data class Failed(val message: String) : TakeResult

    /** Канал занят; владелец может быть неизвестен. */
    data class Held(val owner: ExternalOwner?) : TakeResult
}
