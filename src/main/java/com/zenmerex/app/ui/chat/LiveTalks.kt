/*
 * Tracks the one live voice talk, turns screen capture on while it runs, and answers the
 * assistant's requests for screen pictures by shooting them, uploading them and delivering them
 * over a session RPC. started() makes a talk current, ends any previous one and hands it to the
 * keeper. It then launches look(), which scans recent session rows and spawns answer() for each
 * fresh, unanswered ask. answer() calls shoot(), which prefers the whole-screen source and falls
 * back to the in-app capture, and ended() undoes all of this only for the owning controller. The
 * companion holds state shared by every instance, the waiting incoming call and the active talk
 * with its owner, and ring() uses it to stay silent while a talk is live.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PresenceCall
import com.zenmerex.app.core.assistants.PresenceIncoming
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.uploadAttachment
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.ScreenAsks
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.core.voice.TalkShot
import com.zenmerex.app.notify.WorkNotice
import com.zenmerex.app.ui.common.OnScreen
import com.zenmerex.app.ui.common.ScreenCapture
import java.io.File
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.JsonObject

/**
 * Holds the current voice talk outside of the chat sheet, together with the
 * screen shots that the talk hands to the assistant.
 */
class LiveTalks(
    internal val client: HappierClient,
    private val prefs: AppPrefs,
    private val scope: CoroutineScope,
    /** Folder where screen shots are written before upload. */
    private val spool: File,
    /** Keeps the talk running behind the app and owns the whole-screen source; absent in tests. */
    private val keeper: TalkKeeper? = null,
    internal val capture: suspend (Any?) -> ByteArray? =
        { host -> ScreenCapture.captureJpeg(JPEG_QUALITY, host = host) },
) {
    /** One live talk. */
    class Live(
        val controller: ChatController,
        val talk: Talk,
        /** The session of the talk. */
        val sessionId: String,
        /** Where to take the in-app screen from (see [OnScreen]). */
        val host: Any?,
        /** The session's seq when the talk started; asks at or before it are ignored (ScreenAsks.fresh). */
        internal val since: Long,
    ) {
        /** Whether the sheet of this talk is open right now. */
        val expanded = MutableStateFlow(false)
    }

    var defaultHost: Any? = null

    // Only started and ended write this: started replaces the talk, and ended clears it only for
    // the controller that owns it.
    internal val _current = MutableStateFlow<Live?>(null)

    /** The current talk, or null when there is none. */
    val current: StateFlow<Live?> = _current

    /** Who carries the screen, and for which session. */
    private val carriers = MutableStateFlow<Map<Any, String>>(emptyMap())

    /** The sessions that carry the screen right now. */
    val carried: StateFlow<Set<String>> =
        carriers.map { it.values.toSet() }.stateIn(scope, SharingStarted.Eagerly, emptySet())

    // Set only after a successful shoot, so a failed shot leaves the previous Look in place.
    private val _looked = MutableStateFlow<Look?>(null)

    /** The last screen shot taken for the assistant: when and why. */
    val looked: StateFlow<Look?> = _looked

    /** Marks [owner] as carrying the screen for [sessionId], or drops it when [sessionId] is null. */
    fun carry(owner: Any, sessionId: String?) {
        // Compare-and-set loop that rebuilds the map from a fresh snapshot and retries if another
        // thread changed carriers in between, so concurrent calls keep each other's entries. Each
        // owner maps to one session, and carrying the same session again leaves the map unchanged.
        // For example, {A→s1} with carry(A, s2) becomes {A→s2}, and carry(A, null) then gives {}.
        while (true) {
            val cur = carriers.value
            val next = when {
                sessionId == null -> cur - owner
                cur[owner] != sessionId -> cur + (owner to sessionId)
                else -> cur
            }
            if (carriers.compareAndSet(cur, next)) return
        }
    }

    /** Whether the talk is kept behind the app and the keeper is actually holding it. */
    fun keepsOn(): Boolean =
        kept && _current.value != null && keeper?.holding?.value == true

    /** The whole-screen source, or null where there is none. */
    val wholeScreen: WholeScreen? get() = keeper?.wholeScreen

    /** Whether the app is out of sight; false when the keeper can't tell. */
    internal fun away(): Boolean = runCatching { keeper?.away() == true }.getOrDefault(false)

    /** Whether the talk has ended or is unavailable. */
    internal fun over(live: Live): Boolean =
        live.talk.phase.value.let { it == MachineTalk.Phase.Ended || it == MachineTalk.Phase.Unavailable }

    /** Whether the keeper holds the talk within [ms]. */
    suspend fun held(ms: Long): Boolean {
        // Without a keeper the talk can never be held, so the answer is false at once.
        val k = keeper ?: return false
        // kept is checked first, so a talk the keeper declined is never waited for. Otherwise this
        // waits for the first true from holding, and a timeout yields null, which compares as
        // false.
        return kept && withTimeoutOrNull(ms) { k.holding.first { it } } == true
    }

    /** The name and avatar of the assistant of the talk. */
    fun face(live: Live): Pair<String, String?> =
        faceOf(client.sessions.value[live.sessionId], client.accountSettings.value)

    // Ends the current talk through its own controller; with no current talk nothing happens.
    fun takeMicrophone() {
        _current.value?.controller?.endTalk()
    }

    /** Whether the keeper took the talk on when it started. */
    @Volatile
    private var kept = false

    // Only one talk is live at a time: a different current talk is ended through its controller
    // before this one replaces it, and any waiting incoming call is dropped. active is shared
    // across instances, so ring() stays quiet from here on.
    internal fun started(live: Live) {
        _current.value?.let { if (it !== live) it.controller.endTalk() }
        _incoming.value = null
        _current.value = live
        active.value = live to this
        ScreenCapture.on = true
        // A keeper that throws counts as not kept, and the whole screen is asked for only when the
        // talk is kept and both screen prefs are on.
        kept = runCatching { keeper?.began(live) == true }
            .onFailure { AppLog.w(TAG, "the talk is not kept behind the app", it) }
            .getOrDefault(false)
        if (kept && prefs.talkScreens() && prefs.talkWholeScreen()) askWhole()
        // The previous watch is cancelled so only the newest talk answers asks. look reads the
        // rows again whenever the talk's session moves on; the other watchers note the talk, stop the
        // whole screen once it is over, open it for a remedy and end a collapsed talk that lingers.
        watch?.cancel()
        watch = scope.launch {
            launch { noteTalkAchievement(this@LiveTalks, live) }
            launch { stopWholeScreenOnOver(this@LiveTalks, live) }
            launch { expandWhenTalking(this@LiveTalks, live) }
            launch {
                combine(live.talk.phase, live.expanded, live.talk.remedy) { phase, expanded, remedy -> lingerDelay(phase, expanded, remedy) }
                    .collectLatest { endAfterDelay(this@LiveTalks, live, it) }
            }
            LiveSeqFlow(client.sessions, live).distinctUntilChanged().collect(LiveLookCollector(this@LiveTalks, live))
        }
    }

    /** Ends the talk only when it belongs to [controller]. */
    internal fun ended(controller: ChatController) {
        // Calls from a controller that no longer owns the current talk are ignored, so a late end
        // from a replaced talk leaves the new one running.
        val cur = _current.value ?: return
        if (cur.controller !== controller) return
        _current.value = null
        // active is shared by all instances, so it is cleared only while it still points at this
        // talk.
        if (active.value?.first === cur) active.value = null
        ScreenCapture.on = false
        // Failures while stopping are swallowed so the rest of the cleanup still runs; the keeper
        // is told only when began accepted the talk.
        runCatching { wholeScreen?.stop() }
        if (kept) runCatching { keeper?.ended() }
        kept = false
        watch?.cancel(); watch = null
    }

    private var watch: Job? = null

    /** Where the screen is taken from, or null while the sheet is expanded. */
    fun place(live: Live): String? =
        if (away()) {
            // Outside the app the label tells whether the whole screen is being shown. Inside the
            // app an expanded sheet gives null, and otherwise the host's label is used.
            if (wholeScreen?.shown?.value == true) AWAY_SEEN
            else AWAY
        } else if (live.expanded.value) null else OnScreen.label(live.host)

    /** Whether the screen may be shown to the assistant at all. */
    fun screens(): Boolean = prefs.talkScreens()

    fun setScreens(on: Boolean) {
        prefs.setTalkScreens(on)
        // Turning this off stops the whole-screen source at once. Turning it on asks for the whole
        // screen only while the keeper holds the live talk and the whole-screen pref is on.
        if (!on) { runCatching { wholeScreen?.stop() }; return }
        if (prefs.talkWholeScreen() && keepsOn()) askWhole()
    }

    fun setWholeScreen(on: Boolean) {
        prefs.setTalkWholeScreen(on)
        // Same pattern as setScreens, with the roles of the two prefs swapped.
        if (!on) { runCatching { wholeScreen?.stop() }; return }
        if (prefs.talkScreens() && keepsOn()) askWhole()
    }

    /** Asks for the whole screen while a talk is going on and it isn't shown yet. */
    private fun askWhole() {
        // Does nothing when there is no source or no talk, when the screen is already shown or
        // when the talk is over. A failing ask is logged, not thrown.
        val whole = wholeScreen ?: return
        val cur = _current.value
        if (cur == null || whole.shown.value || over(cur)) return
        runCatching { whole.ask() }.onFailure { AppLog.w(TAG, "the whole screen was not asked for", it) }
    }

    /** A screen shot for the node, as an attachments block with its meta. */
    internal suspend fun shotForNode(live: Live): TalkShot {
        // With screens off no shot is taken, and the reason is returned instead.
        if (!prefs.talkScreens()) return TalkShot.Failed(SCREENS_OFF)
        // Whole-screen shots get a bracketed label line before the attachments block so the
        // assistant knows what it sees, while app shots carry only the block. A failure becomes
        // Failed with its message, or NOT_TAKEN when there is none.
        return shoot(live, null).fold(
            onSuccess = { shot ->
                val body = (if (shot.whole) "[снимок экрана: ${shot.screen ?: WHOLE}]\n" else "") +
                    HappierClient.attachmentsBlock(shot.files)
                TalkShot.Sent(body, JsonObject(HappierClient.attachmentsMeta(shot.files)))
            },
            onFailure = { e -> TalkShot.Failed(e.message ?: NOT_TAKEN) },
        )
    }

    /**
     * Takes the screen — the whole phone when it is shown, otherwise the app —
     * and uploads the pictures to the session of the talk.
     */
    internal suspend fun shoot(live: Live, why: String?, look: ScreenAsks.Look? = null): Result<Shot> =
        runCatching {
            // away is read once, so the fallback choice and the label agree for the whole shot.
            val away = away()
            val whole = wholeScreen
            // The whole-screen source is used whenever it is shown and the talk is not over, even
            // inside the app, and its result may hold several pictures. The side limit is
            // WHOLE_MAX_SIDE only when windows is non-null.
            val wall = if (whole != null && whole.shown.value && !over(live))
                (if (whole.windows != null) WHOLE_MAX_SIDE else 1440).let { side -> if (look != null) whole.take(side, look) else whole.take(side) }
            else null
            // Without a whole-screen result the app itself is captured, but only when not away.
            // Away with no whole picture throws with the reason from unseen(), and a null capture
            // throws NOT_DRAWN; either exception becomes the failed Result.
            val shots = wall?.pictures ?: listOf(
                if (away) throw IllegalStateException(unseen())
                else capture(live.host) ?: error(NOT_DRAWN))
            // What was shot, for the assistant.
            val floor = if (away) wall?.what ?: WHOLE else OnScreen.label(live.host)
            val where = listOfNotNull(floor, if (away || wall == null) null else wall.what,
                wall?.note).joinToString("; ").ifEmpty { null }
            // The 8-character random tag keeps the files and upload keys of separate shots apart.
            // The stamp is the local time, so 9:05:07 gives screen-09-05-07.
            val tag = UUID.randomUUID().toString().take(8)
            val now = LocalTime.now()
            val stamp = "screen-" + listOf(now.hour, now.minute, now.second)
                .joinToString("-") { it.toString().padStart(2, '0') }
            val uploaded = shots.mapIndexed { index, jpeg ->
                val part = if (shots.size > 1) "-${index + 1}" else ""
                // File work runs on the IO dispatcher, and the folder is created on every shot in
                // case it is missing.
                val file = withContext(Dispatchers.IO) {
                    spool.mkdirs()
                    File(spool, "screen-$tag$part.jpg").also { it.writeBytes(jpeg) }
                }
                try {
                    // Uploads run one after another in list order. A failing upload throws out of
                    // mapIndexed and fails the whole shot, while finally still deletes that
                    // picture's file; upload progress is ignored.
                    client.uploadAttachment(file, null, {}, live.sessionId, "screen-$tag$part", "$stamp$part.jpg",
                        "image/jpeg") { _ -> }
                } finally {
                    // The local copy is not needed once the upload is done or failed.
                    withContext(Dispatchers.IO) { file.delete() }
                }
            }
            // whole is true exactly when the whole-screen source supplied the pictures.
            Shot(uploaded, where, wall != null)
        }.onSuccess {
            // Only success records the Look and notes the screen achievement; every failure is
            // logged and returned as the Result.
            _looked.value = Look(System.currentTimeMillis(), why)
            client.noteAchievement("screen", live.sessionId)
        }.onFailure { AppLog.w(TAG, "the screen for the assistant", it) }

    /** Why the assistant can't see the screen right now. */
    private fun unseen(): String = when {
        // With the whole screen shown, windows being set chooses between two reasons. Otherwise a
        // disabled whole-screen pref is reported first, and then windows decides between hidden
        // and refused.
        wholeScreen?.shown?.value == true -> when {
            wholeScreen?.windows != null -> NO_SHOT
            else -> NO_FRAME
        }
        !prefs.talkWholeScreen() -> AWAY_OFF
        wholeScreen?.windows != null -> AWAY_HIDDEN
        else -> AWAY_REFUSED
    }

    /** Ids of the screen asks already answered. */
    private val answered = HashSet<String>()

    /** Uploaded screen pictures with a label of what was shot. */
    class Shot(
        val files: List<HappierClient.UploadedFile>,
        val screen: String?,
        /** Whether the pictures came from the whole-screen source. */
        val whole: Boolean,
    ) {
        // first() throws on an empty files list; answer reads this for the single path field of
        // its reply.
        val file: HappierClient.UploadedFile get() = files.first()
    }

    /** When and why the screen was last taken. */
    data class Look(val at: Long, val why: String?)

    /** Reads the latest rows of the session and answers fresh screen asks of the assistant. */
    internal suspend fun look(live: Live) {
        /**
         * A failed read is logged, and this look then sends no answers. Rows are sorted oldest
         * first so asks are answered in the order they were made.
         */
        val rows = runCatching { client.latestRows(live.sessionId, ROWS) }
            .getOrElse { AppLog.w(TAG, "the assistant's asks", it); return }
            .sortedBy { it.createdAt }
        for (row in rows) {
            val ask = ScreenAsks.parse(row) ?: continue
            // An ask is skipped if the talk was replaced or is over, or if it is not fresh
            // relative to the talk's start. It is also skipped if its id was answered before. add
            // comes last, so an id is marked only after every other check has passed.
            if (_current.value !== live || over(live) ||
                !ScreenAsks.fresh(ask, System.currentTimeMillis(), live.since) || !answered.add(ask.id)) continue
            // Each answer runs in its own coroutine, so a slow shot or upload does not hold up the
            // others.
            scope.launch { answer(live, ask) }
        }
    }

    /** Sends the screen, or the reason there is none, back to the assistant. */
    private suspend fun answer(live: Live, ask: ScreenAsks.Ask) {
        // The reply always carries the ask id. Alongside it goes either an error, or the first
        // picture's path, all paths, the mime type and the label.
        val body = when {
            !prefs.talkScreens() ->
                jsonOf("id" to ask.id, "error" to SCREENS_OFF)
            else -> shoot(live, ask.why, ask.look).fold(
                onSuccess = { shot ->
                    jsonOf("id" to ask.id, "path" to shot.file.path,
                        "paths" to shot.files.map { it.path },
                        "mimeType" to "image/jpeg", "screen" to shot.screen)
                },
                onFailure = { e -> jsonOf("id" to ask.id, "error" to (e.message ?: NOT_TAKEN)) })
        }
        // Delivery waits up to 20000 ms; any failure is logged and not retried.
        try { client.sessionRpc(live.sessionId, "zenmerex.screen.deliver", body, 20_000L) }
        catch (e: Throwable) { AppLog.w(TAG, "the screen to the assistant", e) }
    }

    // State here is shared by every LiveTalks in the process.
    companion object {
        private const val TAG = "Talk"

        /** Longest side of a whole-screen shot from a computer. */
        const val WHOLE_MAX_SIDE = 2560

        const val COMPUTER_JPEG_QUALITY = 90

        /**
         * These texts go out as error reasons or labels in the replies and shot bodies.
         */
        const val NOT_TAKEN = "снимок не сделан"
        const val NO_SHOT = "компьютер не отдал снимок экрана"
        const val AWAY = "вне приложения"
        const val AWAY_SEEN = "вне приложения, весь экран можно посмотреть"
        const val AWAY_HIDDEN = "ZenmeRex свёрнут, а показ экрана в этом разговоре скрыт значком у лица ассистента"
        const val AWAY_OFF = "ZenmeRex свёрнут, а весь экран смотреть не разрешено: в «Настройках разговора» выключено «Видеть весь экран»"
        const val AWAY_REFUSED = "ZenmeRex свёрнут, а запись экрана в этом разговоре не разрешена: на вопрос телефона не нажали «Начать» или запись остановили"
        const val NOT_DRAWN = "экран приложения не нарисовался"
        const val NO_FRAME = "телефон не отдал кадр экрана"
        const val SCREENS_OFF = "показ экрана выключен в «Настройках разговора»"
        const val WHOLE = "весь экран телефона, вне приложения"

        /** How many latest rows are read for screen asks. */
        private const val ROWS = 20

        /**
         * Quality passed to the default in-app capture.
         */
        const val JPEG_QUALITY = 80

        const val RING_MS = 90_000L

        /** How long an ended talk stays on screen. */
        const val ENDED_MS = 5_000L

        /** How long an unavailable talk stays on screen. */
        const val UNAVAILABLE_MS = 12_000L

        /** How long an unavailable talk with a remedy stays on screen. */
        const val UNAVAILABLE_REMEDY_MS = 60_000L

        /** How long a collapsed talk stays on screen in [phase], or null to keep it. */
        fun lingerOf(phase: MachineTalk.Phase, expanded: Boolean, remedy: Talk.Remedy?): Long? = when {
            // An expanded talk is never timed out. An unavailable talk with a busy remedy stays,
            // one with a remedy stays 60 s, and a plain unavailable one stays 12 s. An ended talk
            // stays 5 s, so a collapsed Ended talk gives 5000, and other phases stay.
            expanded -> null
            phase == MachineTalk.Phase.Unavailable ->
                if (remedy != null && remedy.busy) null
                else if (remedy != null) UNAVAILABLE_REMEDY_MS
                else UNAVAILABLE_MS
            phase == MachineTalk.Phase.Ended -> ENDED_MS
            else -> null
        }

        /** The name and avatar of the session's assistant. */
        fun faceOf(session: SessionInfo?, settings: JsonObject?): Pair<String, String?> =
            (session?.let { if (Assistants.isAssistant(it)) Assistants.nameOf(settings, it) else it.title }
                ?: "ассистентом") to
                session?.let { Assistants.avatarOf(settings, it) }

        /** The incoming call waiting to be answered. */
        private val _incoming = MutableStateFlow<PresenceCall?>(null)
        val incoming: StateFlow<PresenceCall?> = _incoming

        /** The talk that is live right now and its owner. */
        val active = MutableStateFlow<Pair<Live, LiveTalks>?>(null)

        /** Rings with [call] when incoming calls are agreed to, not quiet, and no talk is live. */
        fun ring(call: PresenceCall, prefs: AppPrefs): Boolean {
            // Checks run in order: agreed, not quiet, no live talk. Only then is the call stored,
            // and a new call overwrites any waiting one.
            if (prefs.presenceIncoming() != PresenceIncoming.Agreed) return false
            if (prefs.presenceQuiet()) return false
            if (active.value != null) return false
            _incoming.value = call
            return true
        }

        /**
         * Without a call, any waiting call is dropped. With one, it is dropped only if it is still
         * the waiting call, so dismissing an old call leaves a newer one.
         */
        fun later(call: PresenceCall? = null) {
            if (call == null) _incoming.value = null
            else _incoming.compareAndSet(call, null)
        }

        /** A call for a plan notice of one of [PresenceIncoming.PLAN_KINDS], or null. */
        fun callOf(notice: WorkNotice): PresenceCall? {
            // Only plan notices with a listed outcome make a call. The text loses its plan prefix
            // and its first letter is lowercased before going into the reminder sentence.
            if (notice.sourceKind != WorkNotice.Kind.Plan) return null
            if (!PresenceIncoming.PLAN_KINDS.contains(notice.outcome)) return null
            val what = notice.text.removePrefix("План: ")
                .replaceFirstChar { it.lowercase() }
            return PresenceCall(notice.sessionId, "ты просил напомнить — $what", notice.at)
        }
    }
}
