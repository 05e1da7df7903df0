package com.zenmerex.app.phone

import android.app.Activity
import android.os.RemoteException
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.phone.PhoneActions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The single place of doing a phone action.
 *
 * Three ways an op gets here — a revision of the session, a notification appearing on screen,
 * and a repeated one when the screen is opened again. All three arrive as a [RawMessage] and
 * are reduced to it: parsing and the filter are one code for the fingerprint and for the event.
 *
 * How an op is executed is decided by [PhoneActions]: what the user touched to reach it is not
 * how the agent wrote it.
 */
class PhoneActionRunner(
    private val store: SessionStore,
    private val appScope: CoroutineScope,
    private val appLock: AppLock,
    private val now: () -> Long = System::currentTimeMillis,
) {

    /** The revision we have looked at for that session. */
    private val seen = mutableMapOf<String, Long>()

    // The one view of "what we have done and with what verdict" that all the screens have.
    private val executed = mutableMapOf<String, String>()
    private val mutex = Mutex()

    // When each op was first caught, so that its notification goes out only once.
    private val detectedAt = mutableMapOf<Pair<String, String>, Long>()

    // Answers that have not reached their session yet, replayed in the order they were given.
    private val journal = Journal()

    fun start(scope: CoroutineScope): Job = scope.launch {
        store.sessions.collect { sessions ->
            // BEFORE any scanning: answers still waiting to be sent go out first.
            flushUnsent()
            for (info in sessions.values) {
                if (!Assistants.isAssistant(info) || People.isChat(info)) continue
                val prev = seen[info.id]
                seen[info.id] = info.seq
                // No mark means first sight: sessions idle for longer than an hour are skipped,
                // or we would re-run every past call on the very first start.
                if (prev == null && now() - info.updatedAt > RECENT_MS) continue
                if (prev != null && info.seq <= prev) continue
                look(info.id)
            }
        }
    }

    internal fun fromNotification(
        activity: Activity,
        op: String,
        sessionId: String,
        request: PhoneActions.Request,
    ) {
        appScope.launch { execute(sessionId, request, retry = false) }
    }

    private fun look(sessionId: String) {
        appScope.launch { scan(sessionId) }
    }

    private suspend fun scan(sessionId: String) {
        val messages = runCatching { store.messagesOf(sessionId) }.getOrElse { return } ?: return
        // From the OLDEST, not the newest: a later message must not walk off a waiting op.
        for (message in messages.sortedBy { it.seq }) {
            if (message.seq > (store.assistantReadSeq[sessionId] ?: 0L)) break
            val request = PhoneActions.parse(message) ?: continue
            execute(sessionId, request, retry = false)
            return
        }
    }

    private suspend fun flushUnsent() {
        for ((requestId, _, send) in journal.unsent()) {
            runCatching { send() }.onSuccess { journal.remove(requestId) }
        }
    }

    /**
     * This is the one place that decides what and how to do the action, both for a normal start
     * and for a retry after a rebind: so that there is only one description of the user's
     * interaction, and a new kind of [Via] never ends up in the code of only half of them.
     */
    private suspend fun execute(sessionId: String, request: PhoneActions.Request, retry: Boolean) {
        val via = PhoneActions.via(request.action)
        // The clock is the floor: we do not trust how long ago the agent decided that.
        if (now() > request.deadline) {
            current().deliver(sessionId, request, Reason.TIMEOUT)
            return
        }
        // The last chance not to do it, until the moment it is done.
        val cancel = when (via) {
            Via.Protected -> runCatching { appLock.beginOperation() }.getOrNull()
            Via.Hand -> null
            Via.Keyguard -> KeyguardConsent.consent(current(), request)
        }
        if (cancel == null && via !is Via.Hand) {
            current().deliver(sessionId, request, Reason.APP_LOCKED)
            return
        }
        val ledger = current()
        val key = sessionId to request.id
        suspend fun answer(status: String, message: String? = null) {
            mutex.withLock { executed[request.id] = status }
            val send: suspend () -> Unit = { ledger.answer(sessionId, request, status, message) }
            journal.add(request.id, now(), send)
            runCatching { send() }.onSuccess { journal.remove(request.id) }
        }
        if (!retry) {
            for (prior in store.messagesOf(sessionId) ?: emptyList()) {
                if (prior.seq >= (store.assistantReadSeq[sessionId] ?: 0L)) break
                if (PhoneActions.parse(prior)?.id == request.id) {
                    PhoneActions.outcomeOf(prior)?.let { (status, message) ->
                        answer(status, message)
                        cancel?.invoke()
                        return
                    }
                }
            }
            ledger.remember(sessionId, request)
            val at = now()
            if (executed.put(request.id, "pending") != null) {
                ledger.discard(sessionId, request)
                cancel?.invoke()
                return
            } else if (detectedAt.putIfAbsent(key, at) == null) {
                // The op is waiting for the user until its deadline.
                ledger.notify(store.info(sessionId), request, PhoneActions.expiresAt(request))
            }
        }
        try {
            val (status, message) = when (via) {
                Via.Hand -> {
                    PhoneActions.execute(ledger.context, request.action)
                    "pending" to null
                }
                is Via.Protected -> {
                    ledger.handOver(request.action)
                    "pending" to null
                }
                Via.Keyguard -> {
                    val opened = ledger.openOnUnlock(request.action)
                    "pending" to
                        opened.pending(request.action.summary)
                }
            }
            if (status == "pending" && PhoneAwake.held) {
                // The service keeps the process alive while the phone is held awake.
                ledger.openService()
            }
            outcome(via, status, message)?.let { answer(it, message) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: RemoteException) {
            answer("failed", e.message ?: "${e.javaClass.simpleName}")
            PhoneAwake.lost()
            ledger.openService()
            return
        } catch (e: Exception) {
            AppLog.e("PhoneActions", "the operation ${request.action.name}", e)
            answer("failed", e.message ?: "${e.javaClass.simpleName}")
        } finally {
            cancel?.invoke()
        }
        closing(request.id)
    }

    private class Journal {
        private val entries = mutableMapOf<String, Pair<Long, suspend () -> Unit>>()

        fun add(requestId: String, at: Long, send: suspend () -> Unit) {
            synchronized(entries) { entries[requestId] = at to send }
        }

        fun remove(requestId: String) {
            synchronized(entries) { entries.remove(requestId) }
        }

        // Oldest answer first.
        fun unsent(): List<Triple<String, Long, suspend () -> Unit>> = synchronized(entries) {
            entries.map { (requestId, entry) -> Triple(requestId, entry.first, entry.second) }
        }.sortedBy { it.second }
    }

    private companion object {
        const val RECENT_MS = 3_600_000L
    }
}
