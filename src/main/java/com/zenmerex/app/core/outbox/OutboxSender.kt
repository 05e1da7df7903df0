package com.zenmerex.app.core.outbox

import com.zenmerex.app.platform.nowMs
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject

/**
 * Владелец очереди исходящих сообщений. Один цикл следит за ней: упавшая
 * отправка повторяется автоматически, а сообщение одного чата не блокирует
 * остальные чаты.
 *
 * Порядок в одном чате — по очереди постановки: пока головной элемент чата
 * не отправлен, его сестёр в этом же чате не шлём, чтобы продолжение не
 * обогнало начало. Другие чаты эту паузу не держат.
 */
class OutboxSender(
    private val scope: CoroutineScope,
    private val persistence: OutboxPersistence,
    private val send: suspend (OutboxItem) -> Unit,
    /**
     * Запечатка конверта прямо перед отправкой. Null — отправка без
     * запечатки.
     */
    private val seal: (suspend (OutboxItem) -> JsonObject)? = null,
    private val now: () -> Long = ::nowMs,
    private val backoffMs: (Int) -> Long = SendBackoff::delayMs,
    /**
     * Потолок одной попытки. Таймаут превращает зависшую попытку в обычный
     * сбой, который обрабатывается как любой другой.
     */
    private val attemptTimeoutMs: Long = 90_000,
    private val prepare: (suspend (OutboxItem, (OutboxItem) -> Unit) -> OutboxItem)? = null,
) {
    /** Исход отправки одного сообщения по локальному id. */
    enum class Outcome { Delivered, Failed, OnItsWay }

    private val _items = MutableStateFlow<List<OutboxItem>>(emptyList())
    val items: StateFlow<List<OutboxItem>> = _items

    /** Очередь одного чата — как она стоит в _items (уже по порядку постановки). */
    fun itemsFor(sessionId: String): Flow<List<OutboxItem>> =
        items.map { all -> all.filter { it.sessionId == sessionId } }

    /** Снимок одного сообщения из текущего состояния очереди. */
    fun find(localId: String): OutboxItem? =
        _items.value.find { it.localId == localId }

    /**
     * Ждёт, пока сообщение уйдёт из очереди (доставлено) или упадёт окончательно.
     * Если за timeoutMs ни то ни другое не случилось — сообщение ещё в пути.
     */
    suspend fun outcome(localId: String, timeoutMs: Long): Outcome =
        withTimeoutOrNull(timeoutMs) {
            // first() checks the current list immediately. An id that is not in the queue at all
            // therefore reports Delivered at once.
            val item = items
                .map { all -> all.find { it.localId == localId } }
                .first { it == null || it.state == OutboxItem.State.Failed }
            if (item == null) Outcome.Delivered else Outcome.Failed
        } ?: Outcome.OnItsWay

    // Пробуждение цикла: постановка, возврат сети, «Повторить сейчас», истечение
    // паузы. CONFLATED — будить можно с любой частотой.
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var worker: Job? = null
    private val preparationLock = Mutex()

    fun start() {
        // Repeated start calls do nothing while a worker exists.
        if (worker != null) return
        // Отправку, оборванную завершением процесса, переводим в ожидание — иначе
        // она навсегда зависла бы в «отправляется».
        mutate {
            OutboxCodec.decode(persistence.load()).map { item ->
                if (item.state == OutboxItem.State.Sending) {
                    item.copy(state = OutboxItem.State.Waiting, nextAttemptAt = 0)
                } else item
            }
        }
        worker = scope.launch { deliverLoop() }
        wake.trySend(Unit)
    }

    fun stop() {
        // Cancelling stops running attempts via the rethrown cancellation. Their items stay
        // Sending in storage until the next start turns them back into Waiting.
        worker?.cancel()
        worker = null
    }

    /**
     * Постановка в очередь, с опциональным подтверждением черновика (draftKeys)
     * в том же сохранении.
     */
    fun enqueue(item: OutboxItem, draftKeys: List<String> = emptyList()) {
        mutate(draftKeys) { current ->
            // Повторный id перезаписывает — не плодим дубль исходящей записи.
            current.filterNot { it.localId == item.localId } +
                item.copy(
                    state = OutboxItem.State.Waiting,
                    attempts = 0,
                    nextAttemptAt = 0,
                    error = null,
                )
        }
        wake.trySend(Unit)
    }

    /** «Повторить»: сбросить ошибку и паузу и пустить снова без ожидания. Идущую не тронем. */
    fun retryNow(localId: String) {
        mutate { current ->
            current.map {
                // This also clears the backoff of a Waiting item, not only a Failed one.
                if (it.localId == localId && it.state != OutboxItem.State.Sending) {
                    it.copy(state = OutboxItem.State.Waiting, nextAttemptAt = 0, error = null)
                } else it
            }
        }
        wake.trySend(Unit)
    }

    /** «Удалить»: убрать из очереди и вернуть снимок для отката локальной записи. */
    fun withdraw(localId: String): OutboxItem? {
        var removed: OutboxItem? = null
        // Идущую отправку не трогаем. Снимок возвращаем, только если элемент
        // реально ушёл из очереди.
        mutate { current ->
            val target = current.firstOrNull {
                // Sending items are left in place. For them, and for unknown ids, this returns
                // null.
                it.localId == localId && it.state != OutboxItem.State.Sending
            }
            removed = target
            if (target == null) current else current.filterNot { it.localId == localId }
        }
        return removed
    }

    /** Вернулась сеть — всё ждущее пускаем сразу, без паузы. */
    fun onConnectivity() {
        mutate { current ->
            current.map {
                if (it.state == OutboxItem.State.Waiting) it.copy(nextAttemptAt = 0) else it
            }
        }
        wake.trySend(Unit)
    }

    /** Очищает очередь целиком. */
    fun clear() {
        mutate { emptyList() }
    }

    private fun mutate(
        draftKeys: List<String> = emptyList(),
        transform: (List<OutboxItem>) -> List<OutboxItem>,
    ) {
        // Вызывается из разных потоков: чтение, сохранение и замена состояния идут
        // под одной блокировкой, чтобы старый снимок не затёр новый.
        val obsolete = synchronized(this) {
            val current = _items.value
            val next = transform(current)
            val encoded = OutboxCodec.encode(next)
            // With draftKeys present, the queue and the draft confirmation go through one
            // persistence call.
            if (draftKeys.isEmpty()) {
                persistence.save(encoded)
            } else {
                persistence.acceptDraft(encoded, draftKeys)
            }
            _items.value = next

            // A file counts as obsolete only when no remaining item lists it. A path shared by two
            // items survives until both are gone.
            val before = current.flatMap { it.ownedFiles }.toSet()
            val after = next.flatMap { it.ownedFiles }.toSet()
            before - after
        }
        // Файлы, на которые очередь больше не ссылается, удаляем только после
        // сохранения новой очереди.
        obsolete.forEach { path -> runCatching { File(path).delete() } }
    }

    private suspend fun deliverLoop() {
        coroutineScope {
            while (true) {
                val next = nextCandidate()
                if (next == null) {
                    wake.receive() // очередь пуста — спим до пробуждения
                } else {
                    // Items with nextAttemptAt = 0, set by enqueue, retryNow and onConnectivity,
                    // give a negative wait and go out immediately.
                    val wait = next.nextAttemptAt - now()
                    if (wait <= 0) {
                        // UNDISPATCHED: attempt помечает элемент «отправляется» ещё до
                        // следующего витка цикла, иначе его выбрали бы повторно.
                        launch(start = CoroutineStart.UNDISPATCHED) {
                            // The finally wakes the loop on success, failure and cancellation
                            // alike, so the next sibling in the chat is picked up without waiting.
                            try { attempt(next) } finally { wake.trySend(Unit) }
                        }
                    } else {
                        // Ждём срока повтора или пробуждения, что наступит раньше.
                        withTimeoutOrNull(wait) { wake.receive() }
                    }
                }
            }
        }
    }

    /**
     * Головное ждущее сообщение каждого чата, самое раннее по сроку. Порядок в чате
     * сохраняем: сестра в том же чате идёт только следом за головным.
     */
    private fun nextCandidate(): OutboxItem? {
        // The head of each chat is its earliest createdAt in any state. A head that is Sending or
        // Failed removes the whole chat from selection. A Failed head holds its siblings back
        // until it is retried or withdrawn.
        return _items.value
            .groupBy { it.sessionId }
            .values
            .mapNotNull { group -> group.minByOrNull { it.createdAt } }
            .filter { it.state == OutboxItem.State.Waiting }
            .minByOrNull { it.nextAttemptAt }
    }

    /** Одна попытка отправки. Сбой не стопорит очередь — уходит в бэкофф или на «Повторить». */
    private suspend fun attempt(item: OutboxItem) {
        mutate { current ->
            current.map {
                if (it.localId == item.localId) it.copy(state = OutboxItem.State.Sending) else it
            }
        }
        fun keepPrepared(prepared: OutboxItem) {
            mutate { current ->
                current.map {
                    if (it.localId == item.localId) {
                        // The state is forced to Sending and error is cleared, so partial
                        // progress never shows the item as idle or failed.
                        prepared.copy(state = OutboxItem.State.Sending, error = null)
                    } else it
                }
            }
        }
        // Свой таймаут попытки считаем обычным сбоем, а внешнюю отмену (остановка
        // цикла) пробрасываем — остановленная доставка не фиксирует ложный сбой.
        val failure: Throwable? = try {
            var ready = if (item.preparation != null) {
                // Блокировка не даёт параллельной попытке готовить вложения одновременно.
                preparationLock.withLock {
                    val start = prepare ?: error("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u0439 \u043f\u043e\u043a\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430")
                    // Takes the queued copy, which may hold partial preparation saved by an
                    // earlier attempt, rather than the snapshot picked by the loop.
                    val current = find(item.localId) ?: item
                    val prepared = start(current) { partial -> keepPrepared(partial) }
                    // An item still needing preparation is treated as a failed attempt and goes
                    // through the usual classification.
                    if (prepared.preparation != null) error("\u0412\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0435\u0449\u0451 \u043d\u0435 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043b\u0435\u043d\u044b")
                    keepPrepared(prepared)
                    prepared
                }
            } else {
                item
            }
            // The timeout covers only sealing and sending. Preparation above runs without this
            // limit.
            withTimeout(attemptTimeoutMs) {
                // Запечатка прямо перед отправкой. Результат сохраняем в очереди,
                // чтобы повтор не запечатывал заново.
                val freshSealed = seal
                if (freshSealed != null && ready.sealed == null) {
                    val sealed = freshSealed(ready)
                    // The sealed envelope is saved before send. A timeout or failure in send then
                    // keeps it, and the retry skips sealing.
                    mutate { current ->
                        current.map { queued ->
                            if (queued.localId == item.localId) queued.copy(sealed = sealed) else queued
                        }
                    }
                    ready = ready.copy(sealed = sealed)
                }
                send(ready)
            }
            null
        } catch (e: TimeoutCancellationException) {
            e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            e
        }
        if (failure == null) {
            mutate { current -> current.filterNot { it.localId == item.localId } }
            return
        }
        // Counted from the snapshot passed to attempt. An item that already failed twice gets
        // attempts 3 and nextAttemptAt = now() + backoffMs(3).
        val attempts = item.attempts + 1
        mutate { current ->
            current.map {
                // If the item left the queue during the attempt, nothing matches and it is not
                // brought back.
                if (it.localId != item.localId) return@map it
                when (SendErrors.classify(failure)) {
                    SendFailure.Transient -> it.copy(
                        state = OutboxItem.State.Waiting,
                        attempts = attempts,
                        nextAttemptAt = now() + backoffMs(attempts),
                        error = SendErrors.describe(failure),
                    )
                    SendFailure.Permanent -> it.copy(
                        state = OutboxItem.State.Failed,
                        attempts = attempts,
                        error = SendErrors.describe(failure),
                    )
                }
            }
        }
    }
}
