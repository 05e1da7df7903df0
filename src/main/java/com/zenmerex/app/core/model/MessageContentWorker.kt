/*
 * Runs submitted suspend builders one at a time on Dispatchers.Default and publishes each
 * successful result to a StateFlow. The conflated channel holds only the newest pending builder,
 * so builders submitted while another runs are replaced by later ones.
 */
package com.zenmerex.app.core.model

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Конфлейт последних запросов: выполняет только свежий запрос на [Dispatchers.Default] и публикует результат в [value]. */
class MessageContentWorker<T>(scope: CoroutineScope, initial: T) : AutoCloseable {
    private val requests = Channel<suspend () -> T>(Channel.CONFLATED)
    private val _value = MutableStateFlow(initial)
    val value: StateFlow<T> = _value

    private val job = scope.launch(Dispatchers.Default) {
        for (build in requests) {
            val next = try {
                build()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failing builder is skipped, and value keeps its previous result.
                continue
            }
            // If close cancelled the job while build ran, the finished result is not published.
            ensureActive()
            _value.value = next
        }
    }

    fun submit(build: suspend () -> T) {
        requests.trySend(build)
    }

    override fun close() {
        requests.cancel()
        job.cancel()
    }
}
