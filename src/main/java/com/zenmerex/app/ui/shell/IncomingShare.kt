package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ForwardedMessage
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.chat.ForwardOutcome
import com.zenmerex.app.ui.chat.spoolFile

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Жизненный цикл одной входящей публикации. Файлы из источников копируются
 * в spool один раз, после чего источники освобождаются.
 */
class IncomingShare(
    val id: String,
    val text: String,
    private val sources: List<AttachmentSource>,
) {
    sealed interface State {
        data object Preparing : State
        data class Ready(val files: List<AttachmentDraft>) : State
        data class Failed(val message: String) : State
    }

    private val mutex = Mutex()
    /** Отдельный замок для [targetLocks] и [outcomes]. */
    private val sends = Mutex()

    /** Аккаунт, первым занявший этот шаринг. */
    private var account: String? = null
    private var closed = false
    /** Замки отправок на адресат: повторный вызов ждёт первый и получает его исход. */
    private val targetLocks = mutableMapOf<String, Mutex>()
    /** Копии вложений в spool в порядке источников. */
    private val copied = mutableListOf<AttachmentDraft>()
    private val outcomes = mutableMapOf<String, ForwardOutcome>()
    private val preparedCopies = mutableListOf<List<AttachmentDraft>>()
    private val _state = MutableStateFlow<State>(State.Preparing)
    val state: StateFlow<State> = _state

    fun claim(accountId: String): Boolean {
        // The first caller binds the account; any other id gets false from then on, as do all
        // callers once closed is set.
        val current = account ?: accountId.also { account = it }
        return current == accountId && !closed
    }

    /** Однократно копирует все входящие ссылки в spool. */
    suspend fun prepare(spool: File) = mutex.withLock {
        // A Failed state falls through, so prepare can be called again; Ready or closed makes it a
        // no-op.
        if (closed || _state.value is State.Ready) return@withLock
        _state.value = State.Preparing
        try {
            withContext(Dispatchers.IO) {
                // Sources before copied.size were already copied and released by an earlier
                // attempt, so a retry after a failure copies only the rest.
                val missing = sources.drop(copied.size)
                missing.forEach { source ->
                    copied += source.copyInto(spool)
                    source.release()
                }
            }
            _state.value = State.Ready(copied.toList())
        } catch (e: CancellationException) { throw e }
          catch (e: Exception) { _state.value = State.Failed(ErrorText.of(e)) }
    }

    /** Пересылаемое сообщение с подготовленными файлами; пока файлы не готовы, без вложений. */
    fun preview(): ForwardRef {
        // Preparing and Failed both give a message with no attachments.
        val files = (_state.value as? State.Ready)?.files ?: emptyList()
        return ForwardRef(
            null,
            "",
            listOf(ForwardedMessage(
                "",
                "",
                true,
                attachments = files.map {
                    AttachmentRef(it.name, null, it.mimeType, it.sizeBytes, it.file.path)
                },
            )),
        )
    }

    /** Идентификатор отправки для пары (аккаунт, адресат) в этом шаринге. Каждая
        часть записывается с префиксом своей длины, чтобы склейка разных троек
        не давала одну и ту же строку. */
    fun deliveryId(accountId: String, target: String): String {
        // Length prefixes keep splits apart: ("ab", "x", "c") gives "2:ab1:x1:c", while ("a", "x",
        // "bc") gives "1:a1:x2:bc".
        val source = listOf(accountId, id, target).joinToString("") { "${it.length}:$it" }
        return "share-" + B64.encUrl(Crypto.sha256(source.encodeToByteArray())).take(32)
    }

    /**
     * Выполняет отправку не больше одного раза на адресат. Отказ, который можно
     * повторить, не запоминается, чтобы следующий вызов отправил снова. Успех и
     * окончательный отказ запоминаются. Замок адресата удерживается на время
     * отправки, так что параллельные вызовы для одного адресата сходятся.
     */
    suspend fun sendOnce(target: String, send: suspend () -> ForwardOutcome): ForwardOutcome {
        // Entries are never removed, so every call for one target gets the same Mutex for the life
        // of this share.
        val lock = sends.withLock { targetLocks.getOrPut(target) { Mutex() } }
        return lock.withLock {
            // Checked under the target lock, so a caller that waited on a concurrent send returns
            // that send's stored outcome instead of sending again.
            sends.withLock { outcomes[target] }?.let { return@withLock it }
            val result = send()
            // A retryable failure is not stored, so the next call sends again.
            if (result.ok || !result.again) sends.withLock { outcomes[target] = result }
            result
        }
    }

    /**
     * Делает для аккаунта полную независимую копию подготовленных файлов;
     * каждое вложение получает свежий id.
     */
    suspend fun copiesFor(accountId: String, spool: File): List<AttachmentDraft> = mutex.withLock {
        if (!claim(accountId) || _state.value !is State.Ready) {
            error("Вложение ещё не готово или аккаунт изменился")
        }
        val out = mutableListOf<AttachmentDraft>()
        try {
            withContext(Dispatchers.IO) {
                copied.forEach { source ->
                    val (file, ref) = spoolFile(spool, source.name, source.mimeType)
                    try {
                        source.file.copyTo(file, overwrite = true)
                    } catch (e: Exception) {
                        // The partial file is deleted before rethrowing, so out only holds
                        // complete copies.
                        file.delete(); throw e
                    }
                    out += source.copy(UUID.randomUUID().toString(), file, ref)
                }
            }
        } catch (e: Exception) {
            // Уже скопированные файлы удаляются и при отмене, и при ошибке.
            withContext(NonCancellable + Dispatchers.IO) { out.forEach { it.file.delete() } }
            throw e
        }
        out.toList()
    }

    /**
     * Заранее готовит [count] независимых наборов копий. Если шаринг закрыт,
     * свежий набор удаляется; наборы сверх [count] тоже удаляются.
     */
    suspend fun prepareCopies(accountId: String, count: Int, spool: File) {
        require(count >= 0)
        if (!claim(accountId) || _state.value !is State.Ready) {
            error("Аккаунт изменился или вложение ещё не готово")
        }
        // copiesFor suspends, so it runs outside the monitor; only the reads and writes of
        // preparedCopies are synchronized.
        while (synchronized(this) { preparedCopies.size } < count) {
            val files = (_state.value as State.Ready).files
            // With no files, no sets are made; takePreparedCopies returns an empty list for this
            // case.
            if (files.isEmpty()) break
            val set = copiesFor(accountId, spool)
            // The closed check and the append share the monitor with close, so each set is either
            // collected by close or deleted here.
            val accepted = synchronized(this) { if (closed) false
                else { preparedCopies += set; true } }
            if (!accepted) {
                withContext(NonCancellable + Dispatchers.IO) { set.forEach { it.file.delete() } }
                error("Вложение уже закрыто")
            }
        }
        val surplus = synchronized(this) {
            val out = mutableListOf<AttachmentDraft>()
            // Surplus sets are taken from the end, so the oldest sets stay.
            while (preparedCopies.size > count) out += preparedCopies.removeAt(preparedCopies.lastIndex)
            out
        }
        withContext(NonCancellable + Dispatchers.IO) { surplus.forEach { it.file.delete() } }
    }

    /** Забирает первый заранее подготовленный набор копий. */
    fun takePreparedCopies(accountId: String): List<AttachmentDraft> = synchronized(this) {
        if (!claim(accountId) || _state.value !is State.Ready) error("Вложение ещё не готово или аккаунт изменился")
        if ((_state.value as State.Ready).files.isEmpty()) return emptyList()
        if (preparedCopies.isEmpty()) error("Дождитесь подготовки вложений")
        // Sets are handed out oldest first.
        preparedCopies.removeAt(0)
    }

    suspend fun close() = mutex.withLock {
        val unused = synchronized(this) {
            // Set under the monitor before the sets are collected, so prepareCopies cannot add a
            // set after this point.
            closed = true
            preparedCopies.flatten().also { preparedCopies.clear() }
        }
        // Наборы, готовые после этого момента, prepareCopies удалит сам по флагу closed.
        withContext(NonCancellable + Dispatchers.IO) {
            unused.forEach { it.file.delete() }
            copied.forEach { it.file.delete() }
            copied.clear()
            sources.forEach { it.release() }
        }
    }

}
