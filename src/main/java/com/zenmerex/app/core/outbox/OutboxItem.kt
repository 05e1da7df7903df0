package com.zenmerex.app.core.outbox

import com.zenmerex.app.core.sync.Delivery
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Машина состояний исходящего сообщения.
 *  - [Waiting]: ждёт отправки (ещё не уходила или ждёт ретрая после backoff).
 *  - [Sending]: в полёте прямо сейчас.
 *  - [Failed]: окончательно не доставлено.
 */
data class OutboxItem(
    val localId: String,
    val sessionId: String,
    val text: String,
    /** Текст для бабла, если отличается от того, что уходит агенту. */
    val displayText: String?,
    /** Доп. поля для поля `meta` исходящего сообщения. */
    val extraMeta: Map<String, JsonElement>,
    val delivery: Delivery,
    /** Мс эпохи. */
    val createdAt: Long,
    val state: State = State.Waiting,
    val attempts: Int = 0,
    val nextAttemptAt: Long = 0L,
    val error: String? = null,
    val deliverAt: Long? = null,
    /** Локально подготовленный sealed-конверт. */
    val sealed: JsonObject? = null,
    /** Отправка отложена до сброса лимитов usage. */
    val afterUsageReset: Boolean = false,
    /** Снимок подготовки сообщения с файлами. */
    val preparation: JsonObject? = null,
    /** Машиночитаемое состояние подготовки. */
    val preparationStatus: String? = null,
    /** Локальные файлы, принадлежащие этой записи. */
    val ownedFiles: List<String> = emptyList(),
) {
    /**
     * New items start Waiting, with zero attempts and nextAttemptAt 0. States carry no data, so
     * the failure text lives in error. All fields are val, so a state change means a copy that
     * keeps every other field.
     */
    enum class State { Waiting, Sending, Failed }
}
