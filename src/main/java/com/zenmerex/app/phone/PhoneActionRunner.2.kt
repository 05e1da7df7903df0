package com.zenmerex.app.phone

import android.content.Context
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.phone.PhoneActionHost
import com.zenmerex.app.core.phone.PhoneActionHub
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.phone.PhoneLocal
import com.zenmerex.app.core.phone.PhoneNote
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.ForegroundChat
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

class PhoneActionRunner(
    private val context: Context,
    private val client: HappierClient,
    private val now: () -> Long = System::currentTimeMillis,

    private val visible: () -> Boolean = { ForegroundChat.isAppVisible() },
    private val screen: () -> PhoneScreen = { PhoneScreen.of(context) },
) : PhoneActionHost {

    // A failing child coroutine does not cancel the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val journal = Journal(context)

    override val local: StateFlow<Map<String, PhoneLocal>> = journal.flow
    override val deviceName: String = PhoneDevice.name(context)
    override val deviceId: String = PhoneDevice.id(context)

    private val log = PhoneLogStore(context)
    private val notesNow = MutableStateFlow<Map<String, PhoneNote>>(emptyMap())

    // Journal writes run one at a time, off the main thread.
    private val logLane: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
    private val labels = ConcurrentHashMap<String, String>()
    private val decided = ConcurrentHashMap<String, PhoneActions.Plan>()
    private val seen = HashMap<String, Long>()
    private val busy = HashSet<String>()
    private val again = HashSet<String>()
    private val clockTime = SimpleDateFormat("dd.MM HH:mm", Locale.US)
    private val sending = Mutex()
    private val unsentLogged: MutableSet<String> = Collections.synchronizedSet(HashSet())

    private var job: Job? = null

    override val notes: StateFlow<Map<String, PhoneNote>>
        get() = notesNow

    private fun note(id: String, f: (PhoneNote) -> PhoneNote) {
        synchronized(notesNow) {
            // Read, update and write happen under one lock so concurrent updates are not lost. A
            // missing entry starts from an empty `PhoneNote()`.
            notesNow.value = notesNow.value + (id to f(notesNow.value[id] ?: PhoneNote()))
        }
    }

    private fun log(r: PhoneActions.Request, text: String) {
        log(r.id, PhoneActions.summary(r.action, label = labels[r.id]), text)
    }

    private fun log(id: String, title: String, text: String) {
        // The time is taken at the call, not when the queued write runs.
        val at = now()
        scope.launch(logLane) {
            // A failed journal write is logged and dropped; it never reaches the caller.
            runCatching { log.add(id, title, text, at) }
                .onFailure { AppLog.w(TAG, "journal", it) }
        }
    }

    override fun label(r: PhoneActions.Request): String? {
        val app = r.action as? PhoneActions.Action.OpenApp ?: return null
        labels[r.id]?.let { return it }

        val title = PhoneIntents.findApp(context, app.app)
            ?.let { PhoneIntents.appLabel(context, it) }
        // Only found labels are cached, so an app not found is looked up again next time.
        if (title != null) labels[r.id] = title
        return title
    }

    fun start() {

        client.setDeviceTag(deviceId)
        PhoneActionHub.host = this
        journal.prune(now())
        // Cancels any earlier collector so a repeated `start()` does not run two.
        job?.cancel()
        job = scope.launch {
            client.sessions
                .collect { sessions: Map<String, SessionInfo> ->
                    val ids = sessions.filterValues { ChatNoise.isUserVisibleSession(it) }.keys
                    // Drops `seen` entries for sessions that are gone or no longer user-visible,
                    // so the map cannot grow without bound.
                    run { seen.keys.retainAll(ids) }
                    // When phone actions are disabled, pruning still runs but no scans start.
                    if (PhoneActions.enabled()) ids.forEach(::look)
                }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Leaves the hub alone if another host has registered since.
        if (PhoneActionHub.host === this) PhoneActionHub.host = null
    }

    // Scans for one session never overlap. A call made while a scan is running only marks the
    // session in `again`, so any number of such calls add at most one more pass.
    private fun look(sessionId: String) {
        val go = synchronized(busy) {
            if (!busy.add(sessionId)) {
                again.add(sessionId)
                return@synchronized false
            }
            true
        }
        if (!go) return
        scope.launch {
            try {
                // Scan again if another look for this session came in meanwhile.
                do {
                    // Cleared before scanning, so a call arriving during this scan triggers one
                    // more pass.
                    synchronized(busy) { again.remove(sessionId) }
                    try {
                        scan(sessionId)
                    } catch (e: Throwable) {
                        AppLog.w(TAG, "look", e)
                    }
                } while (synchronized(busy) { again.contains(sessionId) })
            } finally {
                // Released even if the coroutine is cancelled; otherwise this session would never
                // be scanned again.
                synchronized(busy) { busy.remove(sessionId) }
            }
        }
    }

    private suspend fun rows(sessionId: String): List<RawMessage> = client.latestRows(sessionId, ROWS)

    companion object {


        private const val CHECK_EVERY_MS = 1000L

        private const val ROWS = 30

        private const val VERIFY_CHECKS = 8

        private const val UNDO_CHECKS = 4

        const val TRIAL = ""

        const val TRIAL_LABEL = "ZenmeRex: пробная просьба"
        const val OP_RUN = "run"
        const val OP_DECLINE = "decline"
        const val OP_UNDO = "undo"
        private const val TAG = "PhoneActions"
        private const val UNSEEN_CLOCK = "Не удалось проверить — посмотрите в «Часах»"

        private val doing: MutableSet<String> = Collections.synchronizedSet(HashSet())
    }

}
