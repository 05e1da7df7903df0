/*
 * Turns a send error into a retry decision and a short message for the user. classify returns
 * Transient for timeouts, IO errors, a chat key that is not ready yet, the listed HTTP and RPC
 * codes, and preparation errors marked retryable; every other error is Permanent. describe checks
 * the same transientHttp set, so its wording matches classify for those codes.
 */
package com.zenmerex.app.core.outbox

import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.sync.ChatKeyNotReadyException
import com.zenmerex.app.core.sync.RpcException
import java.io.IOException
import kotlinx.coroutines.TimeoutCancellationException

object SendErrors {
    /**
     * Retryable HTTP codes, used by both classify and describe.
     */
    private val transientHttp = setOf(408, 425, 429, 500, 502, 503, 504)
    /**
     * RPC codes are matched by exact string equality.
     */
    private val transientRpc = setOf("machine_reconnecting", "session_encryption_not_found")

    /** Решение ретрай/финал строго по типизированным ошибкам, без парсинга строк. */
    fun classify(error: Throwable): SendFailure = when (error) {
        is OutboxPreparationException -> {
            if (error.retryable) SendFailure.Transient else SendFailure.Permanent
        }

        is HttpException -> if (error.code in transientHttp) SendFailure.Transient else SendFailure.Permanent
        is TimeoutCancellationException -> SendFailure.Transient
        is IOException -> SendFailure.Transient
        is ChatKeyNotReadyException -> SendFailure.Transient
        is RpcException ->
            if (error.code in transientRpc) SendFailure.Transient else SendFailure.Permanent

        else -> SendFailure.Permanent
    }

    /** Короткое понятное сообщение об ошибке для пользователя. */
    fun describe(error: Throwable): String = when (error) {
        is OutboxPreparationException -> error.message.orEmpty()
        is HttpException -> when (error.code) {
            401, 403 -> "Сервер не принял вход — войдите заново"
            404 -> "Чат не найден на сервере"
            413 -> "Сообщение слишком большое"
            // 429 is also in transientHttp, but this earlier branch matches first, so it gets its
            // own message.
            429 -> "Сервер просит подождать"
            in transientHttp -> "Сервер временно недоступен"
            else -> "Сервер отклонил сообщение (${error.code})"
        }

        is TimeoutCancellationException, is IOException -> "Нет связи с сервером"
        else -> error.message?.takeIf { it.isNotBlank() } ?: error::class.simpleName.orEmpty()
    }
}
