package com.zenmerex.app.core.net

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonElement

/**
 * Сценарий «отправили запрос — ждём один ответ» поверх линка: как отправить кадр,
 * решает лямбда [emit], ответ она передаёт в полученный колбэк.
 */
internal object AckCall {
    /**
     * Шлёт через [emit] кадр и ждёт один ответ не дольше [timeoutMs]. Если связи нет,
     * сначала ждёт её подъёма (или отказа авторизации) не дольше [connectWaitMs] и не
     * дольше [timeoutMs].
     *
     * Обрыв связи до ответа даёт [CutOffException], отсутствие связи в момент отправки —
     * [NotConnectedException], отсутствие ответа за [timeoutMs] — [NoAnswerException].
     */
    suspend fun run(
        timeoutMs: Long,
        connectWaitMs: Long,
        state: StateFlow<ConnState>,
        isConnected: () -> Boolean,
        emit: ((JsonElement) -> Unit) -> Unit,
    ): JsonElement {
        if (!isConnected()) {
            // Даём линку подняться, но строго в рамках общего тайм-аута.
            withTimeoutOrNull(minOf(timeoutMs, connectWaitMs)) {
                // AuthFailed also ends the wait early; the send check below then fails with
                // NotConnectedException.
                state.first { it == ConnState.Connected || it == ConnState.AuthFailed }
            }
        }
        // Separate from the connect wait: with 5000 ms and 3000 ms the whole call can take about
        // 8000 ms.
        val out = withTimeoutOrNull(timeoutMs) {
            // coroutineScope нужен, чтобы обрыв, замеченный наблюдателем, отменил
            // ожидание ответа.
            coroutineScope {
                // За обрывом следим, только если связь сейчас есть.
                val severed = if (state.value == ConnState.Connected) {
                    launch {
                        state.first { it != ConnState.Connected }
                        // A failure in a child fails coroutineScope and cancels the pending
                        // answer.
                        throw CutOffException()
                    }
                } else {
                    null
                }
                try {
                    suspendCancellableCoroutine<JsonElement> { cont ->
                        // Связь могла уйти после проверки выше — тогда не отправляем.
                        if (!isConnected()) {
                            cont.resumeWithException(NotConnectedException())
                        } else {
                            // The isActive check drops an answer that arrives after a timeout, a
                            // cancel or an earlier answer.
                            emit { elem -> if (cont.isActive) cont.resume(elem) }
                        }
                    }
                } finally {
                    // coroutineScope waits for its children, so the watcher must be stopped.
                    severed?.cancel()
                }
            }
        }
        return out ?: throw NoAnswerException(timeoutMs)
    }
}
