package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.outbox.SendBackoff
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.outbox.SendFailure
import com.zenmerex.app.core.people.PeopleFileLinks
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.PeopleForwards
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentDraft
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement
import java.io.File
import java.util.UUID

/**
 * Исходящие сообщения людям. По воркеру на чат: сообщение уходит или падает. Упавшее ждёт с
 * пометкой и не даёт следующему выбежать вперёд — повторить можно вручную ([retry]) или само,
 * когда появится связь ([onConnectivity]).
 *
 * Одна очередь на клиента — см. [of].
 */
class PeopleOutbox(
    private val scope: CoroutineScope,
    private val io: Io,
    /** Куда класть очередь, чтоб её не снесло процессом. `null` — только память. */
    private val keep: Keep? = null,
    private val backoffMs: (Int) -> Long = SendBackoff::delayMs,
    /** С появлением связи упавшее пробуется само. */
    relayUp: Flow<Boolean>? = null,
    /** Где крутиться записи на диск. */
    private val disk: CoroutineDispatcher = Dispatchers.IO,
    /** Часы для отсчёта, сколько сообщение уже не уходит. */
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** Снимок очереди на диске. Может бросить — ошибки глотаются, очередь остаётся в памяти. */
    interface Keep {
        fun load(): String?
        fun save(json: String?)
        /** Файл под голосовое сообщение. */
        fun voice(localId: String): File
    }

    /** Что уходит. */
    data class Outgoing(
        val sessionId: String,
        val localId: String,
        val text: String,
        val failed: Boolean = false,
        /** «Не повторится» — само не перепошлётся, только убрать руками. */
        val permanent: Boolean = false,
        val replyTo: ReplyRef? = null,
        val drafts: List<AttachmentDraft> = emptyList(),
        /** Голосовое, шлётся файлом `voice.wav`. */
        val voice: VoiceClip? = null,
        /** Пересылка шлёт уже существующие файлы, не локальные. */
        val forward: Forward? = null,
        /** Кому приписать пересланное. */
        val forwardedFrom: String? = null,
        /** Общая пачка одной пересылки. */
        val batch: String? = null,
        /** Уже залитое: повтор добирает только остаток. */
        val uploaded: Map<String, PeopleFiles.Ref> = emptyMap(),
        val error: String? = null,
        /** Когда написано. */
        val at: Long = System.currentTimeMillis(),
        /** С какого момента это не уходит. */
        val failingSince: Long? = null,
        /** Сутки не уходило — само больше не повторяется, только руками. */
        val stopped: Boolean = false,
        /** Дополнительные поля сообщения, шлются как есть. */
        val extra: Map<String, JsonElement> = emptyMap(),
        /** Автор поставил на паузу — воркер его пропускает, пока пауза не снята. */
        val paused: Boolean = false,
    )

    /** Пересылаемые файлы: достаются из чата [fromSessionId] и заново запечатываются под получателя. */
    data class Forward(
        val fromSessionId: String,
        val files: List<PeopleFiles.Ref>,
        val attachments: List<AttachmentRef>,
    )

    // index is the file being transferred, counted from zero; files is the total in the message.
    data class Progress(val done: Long, val total: Long, val index: Int, val files: Int)

    /** То, чем очередь ходит в клиента. Подменяется целиком. */
    class Io(
        val seal: suspend (
            sessionId: String,
            localId: String,
            draft: AttachmentDraft,
            progress: (Long, Long) -> Unit,
        ) -> PeopleFiles.Ref,
        val upload: suspend (sessionId: String, localId: String, bytes: ByteArray) ->
        PeopleFiles.Uploaded,
        val reseal: suspend (
            fromSessionId: String,
            toSessionId: String,
            localId: String,
            file: PeopleFiles.Ref,
            progress: (Long, Long) -> Unit,
        ) -> PeopleFiles.Ref,
        val bring: suspend (
            fromSessionId: String,
            toSessionId: String,
            localId: String,
            a: AttachmentRef,
            progress: (Long, Long) -> Unit,
        ) -> PeopleFiles.Ref,
        val post: suspend (
            sessionId: String,
            text: String,
            localId: String,
            replyTo: ReplyRef?,
            files: List<PeopleFiles.Ref>,
            forwardedFrom: String?,
            extra: Map<String, JsonElement>,
        ) -> Unit,
        /** Выбросить залитое для сообщения, которое убрали из очереди. */
        val discard: (sessionId: String, localId: String) -> Unit = { _, _ -> },
    )

    private val _queue = MutableStateFlow<List<Outgoing>>(emptyList())
    val queue: StateFlow<List<Outgoing>> = _queue

    /** Живой ход загрузки — в очередь и в снимок не пишется. */
    private val _progress = MutableStateFlow<Map<String, Progress>>(emptyMap())
    val progress: StateFlow<Map<String, Progress>> = _progress

    /** Закрыта — больше ничего не принимает. */
    @Volatile var closed = false
        private set

    // Под замком [workers]: что сейчас шлёт воркер сессии. Следующее не берётся, пока это не ушло или не упало.
    private val busyWith = HashMap<String, String>()
    internal val workers = HashMap<String, Job>()
    /** Ждущие пересылки, по пачке. */
    private val waiting = HashMap<String, CompletableDeferred<Unit>>()
    /** Отложенный повтор, по одному на сессию. */
    internal val timers = HashMap<String, Job>()
    /** Сколько раз подряд не ушло — от этого растёт пауза между повторами. */
    private val attempts = HashMap<String, Int>()

    /** Снимки на диск пишутся по очереди отдельной корутиной. */
    private val writes = Channel<List<Outgoing>>(Channel.UNLIMITED)
    /** Замок записи и последний записанный снимок — по нему стирается голос ушедших. */
    private val writing = Any()
    private var written: List<Outgoing> = emptyList()

    init {
        if (keep != null) {
            // Упавшее не навсегда после перезапуска снова ждёт отправки.
            val loaded = PeopleQueue.decode(runCatching { keep?.load() }.getOrNull(), keep!!::voice)
            _queue.value = loaded.map {
                // Permanent and stopped messages stay failed after a restart; only they still need
                // a manual action.
                if (it.failed && !it.permanent && !it.stopped) it.copy(failed = false, error = null) else it
            }
            // Matches the loaded snapshot, so voice files of loaded messages are deleted once
            // those messages leave the queue.
            written = _queue.value
            // A single consumer keeps snapshot writes in the order of the changes.
            scope.launch(disk) { for (batch in writes) write(batch) }
        }
        if (relayUp != null) scope.launch {
            relayUp.collect { if (it) onConnectivity() }
        }
    }

    // All queue edits are serialized on this lock, so an op sees the latest list.
    private fun change(op: (List<Outgoing>) -> List<Outgoing>) {
        synchronized(_queue) {
            val next = op(_queue.value)
            _queue.value = next
            // После закрытия на диск не пишем.
            if (keep != null && !closed) writes.trySend(next)
        }
    }

    private fun write(q: List<Outgoing>) {
        val keep = keep ?: return
        // Под замком: две записи не идут вперегонку.
        synchronized(writing) {
            if (closed) return
            runCatching { keep.save(PeopleQueue.encode(q, keep::voice)) }
            // Голос ушедших из очереди больше не нужен.
            written
                .filter { it.voice != null && q.none { kept -> kept.localId == it.localId } }
                .forEach { runCatching { keep.voice(it.localId).delete() } }
            written = q
        }
    }

    /** Положить в очередь [o] и запустить обработку. Ничего не ждёт, результат — в [queue]. */
    fun send(o: Outgoing) {
        if (closed) return
        change { q ->
            // Повтор того же сообщения — не новое: уже залитое складывается.
            if (q.any { it.localId == o.localId }) {
                q.map {
                    // A resend replaces the message but merges the uploads; on a shared key the
                    // new entry wins.
                    if (it.localId == o.localId) o.copy(uploaded = it.uploaded + o.uploaded) else it
                }.let { again(it, o.sessionId, byHand = true) }
            }
            else again(q + o, o.sessionId, byHand = true)
        }
        // Cancels a pending backoff timer so the chat is tried now.
        restart(o.sessionId)
    }

    /** Подготовить сообщение в [scope] и положить в очередь. */
    fun sendMade(make: suspend () -> Outgoing) {
        if (closed) return
        scope.launch { send(make()) }
    }

    /** Повторить руками всё упавшее в чате. */
    fun retry(sessionId: String) {
        if (closed) return
        change { again(it, sessionId, byHand = true) }
        restart(sessionId)
    }

    /** Повторить само, не трогая остановленное. */
    internal fun resume(sessionId: String) {
        if (closed) return
        change { again(it, sessionId, byHand = false) }
        restart(sessionId)
    }

    /** Повторить руками ровно это сообщение. */
    fun retryOne(localId: String) {
        if (closed) return
        val o = _queue.value.find { it.localId == localId } ?: return
        change { q ->
            again(
                q.map {
                    if (it.localId == localId) {
                        // Unlike retry, this also revives a permanent or stopped message.
                        it.copy(failed = false, permanent = false, error = null, failingSince = null, stopped = false)
                    } else it
                },
                o.sessionId,
                byHand = true,
            )
        }
        restart(o.sessionId)
    }

    /** Поставить на паузу. Если оно (или его пачка) сейчас заливается — оборвать воркер. */
    fun pauseOne(localId: String) {
        val o = _queue.value.find { it.localId == localId } ?: return
        // A permanent message is never sent again, so pausing it has no effect.
        if (o.permanent) return
        change { q -> q.map { if (it.localId == localId) it.copy(paused = true) else it } }
        // The worker is cancelled only when it is busy with this message or with another piece of
        // the same batch. In the batch case it may be fetching this message's forwarded files in
        // obtain.
        val stopped = synchronized(workers) {
            val busy = busyWith[o.sessionId]?.let { id -> _queue.value.find { it.localId == id } }
            // `&&` binds tighter than `||`: same message, or both in the same non-null batch.
            if (busy != null && (busy.localId == localId || o.batch != null && busy.batch == o.batch)) {
                workers.remove(o.sessionId).also { busyWith.remove(o.sessionId) }
            } else null
        }
        // Cancelled outside the lock; the worker's own cleanup takes the same lock.
        stopped?.cancel()
        _progress.update { it - localId }
        // Starts a fresh worker so the next unpaused message can go.
        kick(o.sessionId)
    }

    /** Снять паузу с сообщения. */
    fun resumeOne(localId: String) {
        val o = _queue.value.find { it.localId == localId } ?: return
        change { q ->
            q.map { if (it.localId == localId) it.copy(failed = false, error = null, stopped = false, paused = false) else it }
        }
        kick(o.sessionId)
    }

    /** Связь появилась — повторить упавшее во всех чатах. */
    fun onConnectivity() {
        if (closed) return
        // Automatic, so stopped messages stay stopped.
        _queue.value.filter { !it.permanent }.map { it.sessionId }.distinct().forEach { resume(it) }
    }

    /** Убрать сообщение руками. Только упавшее, на паузе или ждущее за упавшим — отправляемое не трогается. */
    fun drop(localId: String) {
        // Under the workers lock, so the worker cannot pick this message between the check and the
        // removal. Lock order here is workers, then _queue.
        val o = synchronized(workers) {
            val q1 = _queue.value
            val found = q1.find { it.localId == localId } ?: return
            // A message that is neither failed nor paused and not blocked by a failure may be
            // sending right now, so it is left alone.
            if (!found.failed && !found.paused && !waitsBehindFailure(q1, found)) return
            change { q -> q.filter { it.localId != localId } }
            found
        }
        o.drafts.forEach { runCatching { it.file.delete() } }
        runCatching { io.discard(o.sessionId, o.localId) }
        // Removing the last live piece of a batch completes or fails its forward waiter.
        settle(o.batch)
        kick(o.sessionId)
    }

    /** Закрыть: дописать ждущий снимок, остановить работу, отменить ждущих пересылок. */
    fun close() {
        // До того, как станет `closed`: иначе [write] его уже не запишет.
        generateSequence { writes.tryReceive().getOrNull() }.lastOrNull()?.let(::write)
        closed = true
        // Cancels workers, timers, the disk writer and the connectivity collector together. A
        // scope without a Job is not cancelled.
        scope.coroutineContext[Job]?.cancel()
        // Set directly rather than through change, so the emptied queue never reaches the snapshot
        // on disk.
        synchronized(_queue) { _queue.value = emptyList() }
        synchronized(waiting) {
            waiting.values.forEach { it.cancel() }
            waiting.clear()
        }
    }

    /** Закрыть и стереть всё: снимок, голос и черновики. */
    fun forget() {
        // Taken before close empties the queue; it is needed to find the voice files and drafts to
        // delete.
        val q = _queue.value
        close()
        if (keep != null) synchronized(writing) {
            runCatching { keep?.save(null) }
            q.filter { it.voice != null }.forEach { runCatching { keep?.voice(it.localId)?.delete() } }
        }
        q.forEach { it.drafts.forEach { d -> runCatching { d.file.delete() } } }
    }

    /** Стоит ли [o] за упавшим в том же чате. */
    private fun waitsBehindFailure(q: List<Outgoing>, o: Outgoing): Boolean =
        q.takeWhile { it.localId != o.localId }.any { it.sessionId == o.sessionId && it.failed && !it.permanent }

    /** То же, что [queueForward], но ждёт, пока пачка уйдёт. */
    suspend fun forward(target: String, ref: ForwardRef, comment: String, myName: String?, hideSender: Boolean = false) =
        queueForward(target, ref, comment, myName, hideSender).await()

    /** Поставить пересылку [ref] в чат [target] одной пачкой: подпись [comment], затем сообщения.
     * Завершается, когда пачка уйдёт или упадёт. */
    fun queueForward(
        target: String,
        ref: ForwardRef,
        comment: String,
        myName: String?,
        hideSender: Boolean = false,
    ): Deferred<Unit> {
        check(!closed) { "Вы вышли из аккаунта" }
        val forPerson = Forwards.forPerson(ref)
        val batch = UUID.randomUUID().toString()
        val items = buildList {
            // A blank comment adds no caption; a non-blank one goes first in the batch, trimmed.
            comment.trim().takeIf { it.isNotEmpty() }?.let {
                add(Outgoing(target, UUID.randomUUID().toString(), it, batch = batch))
            }
            for (m in forPerson.items) {
                val attachments = m.attachments
                // A forwarded message with no text, files or attachments is skipped.
                if (m.text.isBlank() && m.files.isEmpty() && attachments.isEmpty()) continue
                val forward = if (m.files.isEmpty() && attachments.isEmpty()) null else {
                    val from = forPerson.fromSessionId ?: error("Не знаю, из какого чата файлы")
                    Forward(from, m.files, attachments)
                }
                val text = PeopleFileLinks.forPerson(
                    m.text,
                    m.unavailableAttachments.map { PeopleFileLinks.File(it.name, null, null) },
                )
                add(Outgoing(
                    target,
                    UUID.randomUUID().toString(),
                    text,
                    forward = forward,
                    forwardedFrom = if (hideSender) null else PeopleForwards.authorOf(m, myName),
                    batch = batch,
                ))
            }
        }
        // Thrown before a waiter is registered, so nothing is left waiting.
        check(items.isNotEmpty()) { "Нет текста или доступных вложений для пересылки" }
        val done = CompletableDeferred<Unit>()
        // Registered before the queue change, so settle can always find it.
        synchronized(waiting) { waiting[batch] = done }
        change { again(it + items, target, byHand = true) }
        restart(target)
        return done
    }

    /** Снять пометку «упало» с упавшего в чате. Руками — и с остановленного, и отсчёт заново. */
    private fun again(q: List<Outgoing>, sessionId: String, byHand: Boolean): List<Outgoing> = q.map {
        // By hand the one-day count restarts; automatically failingSince is kept, so the day is
        // counted from the first failure.
        if (it.sessionId == sessionId && it.failed && !it.permanent && (byHand || !it.stopped)) {
            it.copy(failed = false, error = null, failingSince = if (byHand) null else it.failingSince, stopped = false)
        } else it
    }

    /** Ошибка, после которой повторять бесполезно. */
    private fun forGood(e: Exception): Boolean = SendErrors.classify(e) == SendFailure.Permanent

    private fun failForGood(localId: String, e: Exception) {
        val o = _queue.value.find { it.localId == localId }
        change { q -> q.map { if (it.localId == localId) it.copy(failed = true, permanent = true, error = SendErrors.describe(e)) else it } }
        settle(o?.batch)
    }

    /** Файлы пересылки не достать: само сообщение падает насовсем без текста, а текст уходит
     * отдельной подписью в той же пачке. */
    private fun failForwardFiles(localId: String, e: Exception) {
        val o = _queue.value.find { it.localId == localId } ?: return
        change { q ->
            q.flatMap {
                if (it.localId != localId) listOf(it) else buildList {
                    // The failed message stays as a permanent, textless marker. Its text goes on
                    // as a separate caption right after it, in the same batch and with the same
                    // time.
                    add(it.copy(text = "", failed = true, permanent = true, error = SendErrors.describe(e)))
                    if (it.text.isNotBlank()) {
                        // The caption has no forward, so it carries no files and is sent as a
                        // plain message.
                        add(Outgoing(it.sessionId, it.localId + "-caption", it.text,
                            forwardedFrom = it.forwardedFrom, batch = it.batch, at = it.at))
                    }
                }
            }
        }
        settle(o.batch)
    }

    /** Упало, но может уйти позже. Ждущие пересылки чата получают ошибку; повтор — по таймеру,
     * пока не прошли сутки ([GIVE_UP_MS]). */
    private fun failForNow(sessionId: String, localId: String, e: Exception) {
        // Collected before the change. Every batch in this chat is failed, not only the batch of
        // the failing message, because they all wait behind it.
        val batches = _queue.value.filter { it.sessionId == sessionId }.mapNotNull { it.batch }.toSet()
        val kept = _queue.value.find { it.localId == localId }
        // The clock starts at the first failure and is kept across automatic retries. With
        // failingSince = 0 and now = 86_400_000, giveUp is true and the message is stopped.
        val since = kept?.failingSince ?: now()
        val giveUp = now() - since >= GIVE_UP_MS
        change { q ->
            q.map { if (it.localId == localId) it.copy(failed = true, permanent = false, error = SendErrors.describe(e), failingSince = since, stopped = giveUp) else it }
        }
        // Воркер этой сессии закончился.
        val attempt = synchronized(workers) {
            workers.remove(sessionId)
            val next = (attempts[sessionId] ?: 0) + 1
            attempts[sessionId] = next
            next
        }
        for (batch in batches)
            synchronized(waiting) { waiting.remove(batch) }?.completeExceptionally(e)
        val jammed = _queue.value.any { it.sessionId == sessionId && it.failed && !it.permanent }
        when {
            // Once a day has passed nothing is scheduled; only a manual retry or a send moves the
            // chat again. If nothing is failed any more (for example it was dropped meanwhile),
            // the worker is restarted right away.
            jammed -> if (!giveUp) later(sessionId, backoffMs(attempt))
            else -> kick(sessionId)
        }
    }

    /** Если в пачке не осталось того, что ещё может уйти, — отдать результат её ждущему. */
    private fun settle(batch: String?) {
        if (batch == null) return
        val pieces = _queue.value.filter { it.batch == batch }
        // all() is true on an empty list. A batch with no pieces left has been fully sent. A batch
        // left with only permanent pieces fails with the first piece's error.
        if (pieces.all { it.permanent }) {
            val gate = synchronized(waiting) { waiting.remove(batch) } ?: return
            // Пусто — всё ушло.
            val why = pieces.firstOrNull() ?: run {
                gate.complete(Unit)
                return
            }
            gate.completeExceptionally(IllegalStateException(why.error ?: "не всё отправлено"))
        }
    }

    /** Повторить сессию через [ms]. По одному таймеру на сессию. */
    private fun later(sessionId: String, ms: Long) {
        if (closed) return
        synchronized(workers) {
            timers.remove(sessionId)?.cancel()
            lateinit var timer: Job
            // Lazy start guarantees `timer` is assigned before the body can run and compare
            // against it.
            timer = scope.launch(start = CoroutineStart.LAZY) {
                delay(ms)
                // Identity check: a newer timer for the same session must not be removed by an
                // older one that is finishing.
                synchronized(workers) { if (timers[sessionId] === timer) timers.remove(sessionId) }
                // The failed mark comes off first (as a connectivity retry takes it off); a plain
                // kick would find the message still failed and send nothing.
                resume(sessionId)
            }
            timers[sessionId] = timer
            timer.start()
        }
    }

    /** Снять отложенный повтор и поднять воркер сейчас. */
    private fun restart(sessionId: String) {
        synchronized(workers) { timers.remove(sessionId)?.cancel() }
        kick(sessionId)
    }

    /** Поднять воркер сессии, если он не работает. */
    private fun kick(sessionId: String) {
        if (closed) return
        synchronized(workers) {
            val run = workers[sessionId]
            // At most one active worker per session; a finished or cancelled Job is replaced.
            if (run == null || !run.isActive) workers[sessionId] = scope.launch { work(sessionId) }
        }
    }

    private suspend fun work(sessionId: String) {
        while (true) {
            // Первое в чате, что не убрано насовсем и не на паузе. Упавшее держит очередь.
            val o = synchronized(workers) {
                // Picks the first message in the chat that is neither permanent nor paused. If it
                // has failed, the worker deregisters and exits, so one failed message holds back
                // everything after it. busyWith is set only for a message that will actually be
                // sent.
                _queue.value.find { it.sessionId == sessionId && !it.permanent && !it.paused }.also {
                    if (it != null && !it.failed) busyWith[sessionId] = it.localId
                    else { workers.remove(sessionId); busyWith.remove(sessionId) }
                }
            } ?: return
            if (o.failed) return
            try {
                // Forwarded files for every piece of the batch are fetched before this piece is
                // posted. This keeps the caption and the messages of one forward together.
                o.batch?.let { obtain(it) }
                val current = _queue.value.find { it.localId == o.localId }
                // Re-reads the message after obtain, because obtain may have turned it permanent
                // or it may have been dropped. In either case the loop moves on to the next
                // message.
                if (current == null || current.permanent) continue
                val sent = upload(o)
                val files = filesOf(sent)
                io.post(sessionId, wordsOf(sent, files), sent.localId, sent.replyTo, files, sent.forwardedFrom, sent.extra)
                synchronized(workers) { attempts.remove(sessionId) }
                change { q -> q.filter { it.localId != sent.localId } }
                _progress.update { it - sent.localId }
                sent.drafts.forEach { runCatching { it.file.delete() } }
                settle(sent.batch)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _progress.update { it - o.localId }
                // Убранное руками во время отправки не помечается.
                if (_queue.value.any { it.localId == o.localId }) {
                    // A permanent failure leaves the loop running: the message is now skipped and
                    // the next one goes. A temporary failure returns, because failForNow has
                    // already removed this worker.
                    if (forGood(e)) failForGood(o.localId, e)
                    else { failForNow(sessionId, o.localId, e); return }
                }
            }
        }
    }

    /** Залить голос и черновики [o], которых ещё нет в залитом. Возвращает [o] с заполненным
     * [Outgoing.uploaded]; залитое сразу сохраняется в очереди. */
    private suspend fun upload(o: Outgoing): Outgoing {
        // Takes the uploads stored in the queue, since an earlier attempt may have added to them.
        var sent = _queue.value.find { it.localId == o.localId }?.uploaded ?: o.uploaded
        o.voice?.let { v ->
            if (VOICE !in sent) {
                val up = io.upload(o.sessionId, o.localId, v.bytes)
                // Stored after each file, so an interrupted upload resumes from the next file.
                sent = keep(o, sent + (VOICE to PeopleFiles.Ref(
                    blob = up.blob,
                    key = PeopleFiles.b64(up.key),
                    name = "voice.wav",
                    mime = "audio/wav",
                    size = v.bytes.size.toLong(),
                    kind = PeopleFiles.Kind.Voice,
                    durationMs = v.durationMs,
                    wave = PeopleFiles.b64(v.wave),
                    sha256 = up.sha256,
                )))
            }
        }
        o.drafts.forEachIndexed { i, d ->
            if (d.id in sent) return@forEachIndexed
            // A draft whose file is gone fails the send rather than posting without it.
            if (!d.file.exists()) error("Файл «${d.name}» пропал с устройства")
            sent = keep(o, sent + (d.id to io.seal(o.sessionId, o.localId, d, track(o.localId, i, o.drafts.size))))
        }
        return o.copy(uploaded = sent)
    }

    /** Сохранить залитое [up] для [o] в очереди. */
    private fun keep(o: Outgoing, up: Map<String, PeopleFiles.Ref>): Map<String, PeopleFiles.Ref> {
        change { q -> q.map { if (it.localId == o.localId) it.copy(uploaded = up) else it } }
        return up
    }

    // Each callback replaces the message's progress entry with the latest file's numbers.
    private fun track(localId: String, index: Int, files: Int): (Long, Long) -> Unit = { done: Long, total: Long ->
        _progress.update { it + (localId to Progress(done, total, index, files)) }
    }

    /** Файлы сообщения: черновики, голос, затем пересланные. */
    private fun filesOf(o: Outgoing): List<PeopleFiles.Ref> = buildList {
        // Order: drafts, voice, then forwarded. A file that was not uploaded is left out.
        o.drafts.forEach { o.uploaded[it.id]?.let(::add) }
        o.uploaded[VOICE]?.let(::add)
        o.forward?.let { f ->
            f.files.forEach { a -> o.uploaded[key(a)]?.let(::add) }
            f.attachments.forEach { a -> o.uploaded[key(a)]?.let(::add) }
        }
    }

    /** Текст, в котором вложения пересланных ссылаются на свои файлы. */
    private fun wordsOf(o: Outgoing, files: List<PeopleFiles.Ref>): String {
        val f = o.forward ?: return o.text
        if (f.attachments.isEmpty()) return o.text
        return PeopleFileLinks.forPerson(
            o.text,
            f.attachments.map { a ->
                val path = a.path ?: a.localPath
                // The file's position among the posted files; a missing upload gives null.
                PeopleFileLinks.File(a.name, path, o.uploaded[key(a)]?.let(files::indexOf)?.takeIf { it >= 0 })
            },
        )
    }

    /** Достать файлы пересылок пачки [batch]. Не достать насовсем — сообщение падает без файлов. */
    private suspend fun obtain(batch: String) {
        // Files are fetched for every live piece of the batch, not only the one being sent.
        for (o in _queue.value.filter { it.batch == batch && !it.permanent && !it.paused }) {
            val f = o.forward ?: continue
            try {
                var sent = _queue.value.find { it.localId == o.localId }?.uploaded ?: o.uploaded
                // Progress counts files and then attachments together. With 2 files and 3
                // attachments, the first attachment shows as index 2 of 5.
                val total = f.files.size + f.attachments.size
                f.files.forEachIndexed { i, ref ->
                    if (key(ref) in sent) return@forEachIndexed
                    sent = keep(o, sent + (key(ref) to io.reseal(f.fromSessionId, o.sessionId, o.localId, ref,
                        track(o.localId, i, total))))
                }
                f.attachments.forEachIndexed { i, ref ->
                    if (key(ref) in sent) return@forEachIndexed
                    sent = keep(o, sent + (key(ref) to io.bring(f.fromSessionId, o.sessionId, o.localId, ref,
                        track(o.localId, f.files.size + i, total))))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A temporary error propagates to the worker, which fails the message it is
                // sending.
                if (!forGood(e)) throw e
                // A permanent error fails only this piece; the other pieces are still fetched.
                failForwardFiles(o.localId, e)
            }
        }
    }

    companion object {
        private const val VOICE = "voice"
        private fun key(f: PeopleFiles.Ref) = "forward:${f.blob}"
        private fun key(a: AttachmentRef) = "attachment:${a.path ?: a.name}"

        /** Сколько упавшее повторяется само, прежде чем остановиться. */
        const val GIVE_UP_MS = 24L * 60 * 60 * 1000L

        /**
         * One outbox per client. Whichever of of and open runs first decides whether it keeps a
         * snapshot.
         */
        private val all = HashMap<HappierClient, PeopleOutbox>()

        /** Очередь клиента, только в памяти. */
        fun of(client: HappierClient): PeopleOutbox = synchronized(all) {
            all.getOrPut(client) { create(client, keep = null) }
        }

        /** Очередь клиента со снимком в [keep]. */
        fun open(client: HappierClient, keep: Keep): PeopleOutbox = synchronized(all) {
            all.getOrPut(client) { create(client, keep) }
        }

        /** Убрать очередь клиента: закрыть, а с [forget] — ещё и стереть снимок и файлы. */
        fun release(client: HappierClient, forget: Boolean = false) {
            // Removed under the lock, closed outside it.
            val outbox = synchronized(all) { all.remove(client) } ?: return
            if (forget) outbox.forget() else outbox.close()
        }

        private fun create(client: HappierClient, keep: Keep?): PeopleOutbox = PeopleOutbox(
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
            io = io(client),
            keep = keep,
            relayUp = client.connection.map { it == ConnState.Connected },
        )

        private fun io(client: HappierClient) = Io(
            seal = { sid, lid, d, p -> client.seal(sid, lid, d, p) },
            upload = client::upload,
            reseal = client::reseal,
            bring = client::bring,
            post = { sid, body, lid, replyTo, files, from, extra ->
                client.post(sid, lid, body, null, replyTo, files.takeIf { f -> f.isNotEmpty() }, forwardedFrom = from, extra = extra)
            },
            discard = client::dropPeopleUploads,
        )
    }
}
