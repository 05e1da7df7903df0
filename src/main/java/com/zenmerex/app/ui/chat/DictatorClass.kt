/*
 * Records speech for one chat draft, keeps each recording as a job in a store saved through the
 * prefs, and recognises the queued jobs one at a time into the draft. startDictation or
 * dictateFile creates a job, finishDictation closes the recording, and pumpDictation then runs
 * recognise, attempt, recogniseInPieces and finally deliverDictated; a Wait outcome sleeps in
 * waitForChance and tries the same job again. Every public action reads and writes the shared
 * _state flow, and the queue halts whenever that state is Recording or Failed. Only the Dictator
 * whose client is the one stored in prefs.dictationOwner may write into the draft or run the
 * queue. While the user talks, lookAhead resolves a route in the background, and attempt reuses
 * that result for the job's first try only.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.AudioRecorder
import com.zenmerex.app.core.voice.DictationJob
import com.zenmerex.app.core.voice.DictationJobStore
import com.zenmerex.app.core.voice.DictationJobs
import com.zenmerex.app.core.voice.LongSpeech
import com.zenmerex.app.core.voice.PcmWav
import com.zenmerex.app.core.voice.SpeechNodeFinder
import com.zenmerex.app.core.voice.SttAction
import com.zenmerex.app.core.voice.SttClient
import com.zenmerex.app.core.voice.SttException
import com.zenmerex.app.core.voice.SttHints
import com.zenmerex.app.core.voice.SttModels
import com.zenmerex.app.core.voice.SttRoute
import com.zenmerex.app.core.voice.SttRoutes
import com.zenmerex.app.core.voice.SttWords
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update

/**
 * Turns voice into text for a chat draft: records, keeps every recording as a
 * job that survives an app restart, picks where recognition runs and delivers
 * the text into the draft.
 *
 * Whoever holds an instance owns its lifetime; [dispose] stops everything it
 * started.
 */
class Dictator(
    private val recorder: AudioRecorder,
    private val prefs: AppPrefs,
    private val client: HappierClient,
    private val scope: CoroutineScope,
    private val draft: DictationDraft,
    /** Finds which machine recognises when it is left to choose. */
    private val nodes: SpeechNodeFinder = SpeechNodeFinder(client),
    /**
     * The machine the open chat runs on. Evaluated on every route, so changing
     * the chat's machine reroutes the next recording.
     */
    private val machine: () -> String? = { null },
    /** Words passed to the recogniser as hints. */
    private val words: SttWords = SttWords.Dictation,
) {
    // Single source of the dictation phase; nearly every method branches on its current value
    // before acting.
    private val _state = MutableStateFlow<Dictation>(Dictation.Idle)
    val state: StateFlow<Dictation> = _state
    // Microphone levels sampled every 80 ms while recording, keeping the last 48 (about 3.8 s);
    // cleared when a recording starts.
    private val _levels = MutableStateFlow<List<Float>>(emptyList())
    val levels: StateFlow<List<Float>> = _levels
    /** Where recognition will happen while the microphone is hot or waiting. */
    private val _where = MutableStateFlow("")
    val where: StateFlow<String> = _where
    // The store reads and writes through the prefs lambdas; its account is the id from
    // Accounts.idOf, or the server URL when that lookup throws.
    private val jobs = DictationJobStore(
        { prefs.dictationJobs() },
        { chat, entry -> prefs.saveDictation(chat, entry) },
        runCatching { Accounts.idOf(client.creds) }.getOrDefault(client.creds.serverUrl),
    )
    /** Jobs found on start; their text always goes to the end of the draft. */
    private val restoredJobs = HashSet<String>()
    // One buffered slot lets the non-suspending retryDictation emit a tick that waitForChance
    // collects to end its wait early.
    private val retryTicks = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    // Replaceable check used by attempt; by default the link counts as up only while the client's
    // connection is Connected.
    internal var linkUp: () -> Boolean = { client.connection.value == ConnState.Connected }
    // When set and returning non-null, its route replaces resolveRoute; a null result falls
    // through to resolveRoute.
    internal var routeOverride: (suspend (Boolean) -> SttRoute?)? = null
    // When set and returning non-null, its text replaces recogniseOn for each piece; null falls
    // through to recogniseOn.
    internal var recogniserOverride: (suspend (SttRoute, File) -> String?)? = null

    // Coroutine started by runSttAction; a new action cancels the previous one, and dispose
    // cancels it too.
    private var checkJob: Job? = null
    // Last route that was not Unavailable; attempt relies on it when the link is down, and
    // lookAhead shows it before a fresh lookup finishes.
    private var dictationRoute: SttRoute? = null
    @Volatile
    private var disposed = false
    private var levelJob: Job? = null
    // Zero means no press is pending; startDictation logs the delay and resets it to zero.
    private var micPressedAt = 0L
    private var pumpJob: Job? = null
    // Job of the live recording, set in startDictation and cleared by finishDictation,
    // cancelDictation or a failed start.
    private var recordingJob: DictationJob? = null
    // Route lookup started during recording; attempt consumes it on a job's first try and sets it
    // to null.
    private var routeAhead: Deferred<SttRoute>? = null
    // Id of the job whose text should be sent once delivered; cleared on failure, drop, take-over
    // or dropSendAfter.
    private var sendAfterJob: String? = null
    // Job for which sending was asked with away set; dropSendAfter(leaving = true) keeps the
    // pending send only while this still matches sendAfterJob.
    private var sendAway: String? = null
    /** Note from the last route lookup, said to the user while recording. */
    private var sttNote: String? = null
    // Draft as it was when dictation began; cancelDictation puts it back if the draft has been
    // emptied since.
    private var textBeforeDictation: TextFieldValue? = null

    init {
        // Claiming ownership here makes ownsDictation false for any other Dictator holding a
        // different client, which stops that one's level loop and queue.
        prefs.dictationOwner = client
        // Recordings left from an earlier run: repair half-written ones, drop
        // the unusable, and recognise the rest.
        val restored = jobs.forChat(draft.key).mapNotNull { job ->
            val file = File(job.audio)
            // A job still marked recording was cut off mid-write; if repair fails, the job is
            // removed.
            if (job.recording && !PcmWav.repair(file)) {
                jobs.remove(job.id)
                null
            } else if (file.exists() && PcmWav.durationMs(file) >= MIN_RECORDING_MS) {
                // The stored copy is rewritten with recording = false, because the queue skips
                // jobs still marked recording.
                job.copy(recording = false).also { if (job.recording) jobs.put(it) }
            } else {
                jobs.remove(job.id)
                file.delete()
                null
            }
        }
        if (restored.isNotEmpty()) {
            // Marking these ids makes mergeDictated append their text instead of inserting it at
            // the cursor.
            restoredJobs += restored.map { it.id }
            pumpDictation()
        }
    }

    // Waiting and Failed still allow a new recording; startDictation cancels the waiting queue
    // before the microphone opens.
    fun canRecord(): Boolean = !disposed && when (_state.value) {
        is Dictation.Idle, is Dictation.Failed, is Dictation.Unavailable, is Dictation.Waiting -> true
        else -> false
    }

    /** The configured speech-to-text server, if any. */
    private fun sttServer(): SttRoute.Server? =
        SttRoutes.server(prefs.resolveStt(client.happierSttConfig()))

    /**
     * Which recogniser hears a recording right now. [fresh] checks again rather
     * than reusing an earlier answer.
     */
    suspend fun resolveRoute(fresh: Boolean = false): SttRoute {
        // The lookup returns a route plus an optional note; the note is kept for lookAhead to say
        // while recording.
        val (route, note) = nodes.sttRoute(sttServer(), machine(), fresh, words)
        sttNote = note
        return route
    }

    /**
     * Stamps the press so [startDictation] can log how long the microphone took
     * to come up.
     */
    fun onMicPressed(record: () -> Unit) {
        // Ignored when recording is not allowed, so no stale press time is kept.
        if (!canRecord()) return
        micPressedAt = System.currentTimeMillis()
        record()
    }

    /** Runs the action a waiting recording offers, then nudges the queue. */
    fun runSttAction(action: SttAction) {
        // Acts only while a recording is Waiting; busy = true shows progress until the queue
        // reports again.
        val parked = _state.value as? Dictation.Waiting ?: return
        _state.value = parked.copy(busy = true)
        // Only one check runs at a time, so a repeated tap restarts it rather than stacking
        // lookups.
        checkJob?.cancel()
        checkJob = scope.launch {
            try {
                // A fresh lookup whose result is discarded here; failures are swallowed, and
                // retryDictation then lets the queue try again either way.
                route(true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The queue reports its own failure on the next attempt.
            }
            retryDictation()
        }
    }

    /**
     * Shows a notice unless a recording or a transcription is in progress;
     * null clears a shown one.
     */
    fun notice(n: Dictation.Unavailable?) {
        // A null clears only an Unavailable notice, leaving any other phase alone.
        val current = _state.value
        if (n == null) {
            if (current is Dictation.Unavailable) _state.value = Dictation.Idle
            return
        }
        // A notice never hides an active recording or transcription; it can replace Idle, Waiting
        // or Failed.
        if (current is Dictation.Recording || current is Dictation.Transcribing) return
        _state.value = n
    }

    /** True when a speech-to-text server is configured. */
    fun hasSttServer(): Boolean = sttServer() != null

    // Text for the where flow: the machine name, the server model's title, or a note that
    // recognition is deferred.
    private fun where(route: SttRoute?): String = when (route) {
        is SttRoute.Machine -> "на компьютере «${route.name}»"
        is SttRoute.Server -> SttModels.title(sttModel())
        is SttRoute.Unavailable -> "распознаем позже"
        null -> ""
    }

    // Compared by identity with the client stored in init, so a later Dictator built with another
    // client takes ownership.
    private fun ownsDictation(): Boolean = prefs.dictationOwner === client

    // The override is consulted first, and only its null result falls back to resolveRoute.
    private suspend fun route(fresh: Boolean): SttRoute =
        routeOverride?.invoke(fresh) ?: resolveRoute(fresh)

    fun rekey(from: String, to: String) {
        jobs.rekey(from, to)
    }

    fun startDictation() {
        if (!canRecord()) return
        NowPlaying.interrupt()
        // A queued recognition must not run while a new recording is made.
        pumpJob?.cancel()
        try {
            // Captured before the recorder starts, so cancelDictation can restore the draft as it
            // was.
            textBeforeDictation = draft.value
            val file = recorder.start()
            val startedAt = System.currentTimeMillis()
            // Example: a press at 1000 ms and a start at 1180 ms logs 180 ms.
            if (micPressedAt > 0) AppLog.i("dictation",
                "microphone on in ${startedAt - micPressedAt} ms after the press")
            micPressedAt = 0
            // The job is saved as recording at once, so a crash mid-recording leaves a job that
            // the next init repairs or drops.
            val job = DictationJob(
                id = UUID.randomUUID().toString(), audio = file.path,
                account = jobs.account, chat = draft.key, draftBefore = draft.value.text,
                createdAt = startedAt, recording = true,
            )
            // A failed save only warns the user; the recording carries on with the job held in
            // memory.
            kept(jobs.put(job))
            recordingJob = job
            _state.value = Dictation.Recording(job.id, job.createdAt)
            _levels.value = emptyList()
            levelJob?.cancel()
            // Runs only while the state stays Recording; either early exit finishes without
            // sending.
            levelJob = scope.launch {
                while (isActive && _state.value is Dictation.Recording) {
                    // finishDictation then says the recorder's failure and keeps any usable audio.
                    if (recorder.failure != null) {
                        finishDictation(sendAfter = false)
                        break
                    }
                    // Another dictator took the microphone over.
                    if (!ownsDictation()) {
                        // The send is cancelled before finishing, so the new owner never has a
                        // message sent on this instance's behalf.
                        dropSendAfter()
                        finishDictation(sendAfter = false)
                        break
                    }
                    _levels.update { (it + recorder.level()).takeLast(48) }
                    delay(80)
                }
            }
            // Started after the state becomes Recording, because lookAhead shows its result and
            // note only while recording.
            lookAhead()
        } catch (e: Exception) {
            // Any failure to start undoes the partial setup and reopens the queue that was
            // cancelled above.
            recorder.stopQuietly()
            recordingJob?.let { jobs.remove(it.id) }
            recordingJob = null
            _state.value = Dictation.Idle
            draft.say("Микрофон недоступен: ${ErrorText.of(e)}")
            pumpDictation()
        }
    }

    // The store's put returns false when it could not persist; recognition still proceeds, but the
    // job may not survive a restart.
    private fun kept(ok: Boolean) {
        if (!ok) draft.say(
            "Не хватает места на устройстве: запись распознаем, но после перезапуска приложения она может пропасть",
        )
    }

    /**
     * Works out which recogniser would be used while the user is still
     * talking, so recognition can start as soon as they stop.
     */
    private fun lookAhead() {
        routeAhead?.cancel()
        // Shows the last working route right away, never a stale Unavailable, until the new lookup
        // replaces it.
        _where.value = where(dictationRoute?.takeUnless { it is SttRoute.Unavailable })
        // Deferred so attempt can await the same lookup instead of starting another.
        routeAhead = scope.async {
            val found = try {
                route(false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors become an Unavailable route rather than a failed Deferred, so awaiting it
                // throws only on cancellation.
                SttRoute.Unavailable(
                    "Не удалось проверить компьютер: ${ErrorText.of(e)}",
                    SttAction("Проверить"),
                )
            }
            val blocked = found is SttRoute.Unavailable
            // A blocked answer is not remembered, so dictationRoute keeps the last working route
            // for offline decisions.
            if (!blocked) dictationRoute = found
            // After the user stops, only attempt reports the route, so the where label and the
            // note stay silent here.
            if (_state.value is Dictation.Recording) {
                _where.value = where(found)
                // The route's note is said only while the user is still recording.
                if (!blocked) sttNote?.let { draft.say(it) }
            }
            found
        }
    }

    /** Queues a recording that was made outside the microphone flow. */
    fun dictateFile(file: File) {
        if (disposed) return
        // A missing file or one under 400 ms is deleted instead of queued.
        if (!file.exists() || PcmWav.durationMs(file) < MIN_RECORDING_MS) {
            file.delete()
            draft.say("Запись слишком короткая")
            return
        }
        // The running queue is cancelled so it restarts with this job in the store.
        pumpJob?.cancel()
        textBeforeDictation = draft.value
        val job = DictationJob(
            id = UUID.randomUUID().toString(), audio = file.path,
            account = jobs.account, chat = draft.key, draftBefore = draft.value.text,
            createdAt = System.currentTimeMillis(), recording = false,
        )
        kept(jobs.put(job))
        // Setting Transcribing for this job before pumping lets recognise treat it as a first try
        // and keep that state instead of Waiting.
        _state.value = Dictation.Transcribing(job.id, sendAfter = false)
        pumpDictation()
    }

    fun finishDictation(sendAfter: Boolean, away: Boolean = false) {
        val current = _state.value
        // When not recording, the only effect is turning on send-after for a transcription already
        // running, for example a send tap during recognition.
        val recording = current as? Dictation.Recording ?: run {
            if (current is Dictation.Transcribing && sendAfter && !current.sendAfter) {
                sendAfterJob = current.opId
                _state.value = current.copy(sendAfter = true)
            }
            return
        }
        levelJob?.cancel()
        val file = recorder.stop()
        // A recorder failure is said here, which is why the short-recording notice below is
        // skipped when one exists.
        recorder.failure?.let { draft.say(it) }
        var job = recordingJob
        recordingJob = null
        // Too-short or missing audio is discarded with its job, and the queue resumes.
        if (file == null || PcmWav.durationMs(file) < MIN_RECORDING_MS) {
            file?.delete()
            job?.let { jobs.remove(it.id) }
            _state.value = Dictation.Idle
            if (recorder.failure == null) draft.say("Запись слишком короткая")
            pumpDictation()
            return
        }
        // Without a held job, one is built from the recording's opId so the audio is still queued.
        if (job == null) {
            job = DictationJob(
                id = recording.opId, audio = file.path, account = jobs.account,
                chat = draft.key, draftBefore = "",
                createdAt = System.currentTimeMillis(), recording = false,
            )
        }
        // draftBefore is taken at finish, not start, so text typed while talking still counts as
        // the unchanged draft when merging.
        job = job.copy(audio = file.path, chat = draft.key, draftBefore = draft.value.text, recording = false)
        kept(jobs.put(job))
        if (sendAfter) sendAfterJob = job.id
        if (sendAfter && away) sendAway = job.id
        // Older saved recordings of this chat are recognised first.
        val older = jobs.forChat(draft.key).firstOrNull { it.id != job.id && !it.recording }
        _state.value = older?.let { Dictation.Waiting(it.id, "Распознаём сохранённые записи", busy = true) }
            ?: Dictation.Transcribing(job.id, sendAfter)
        // The pump, cancelled when recording began, resumes and picks jobs from the store.
        pumpDictation()
    }

    fun cancelDictation() {
        levelJob?.cancel()
        when (val current = _state.value) {
            is Dictation.Recording -> {
                // The recorder's file is deleted after it stops, along with its job, so nothing of
                // the discarded recording remains.
                recorder.stopQuietly()
                recorder.file?.delete()
                recordingJob?.let { jobs.remove(it.id) }
                recordingJob = null
                // The look-ahead serves no purpose once the recording is discarded.
                routeAhead?.cancel()
                // Put back what the draft held before recording if it was cleared.
                textBeforeDictation?.let { before -> if (draft.value.text.isEmpty()) draft.put(before) }
            }
            is Dictation.Transcribing -> drop(current.opId)
            is Dictation.Waiting -> drop(current.opId)
            else -> {}
        }
        // Every branch ends Idle and restarts the queue for any other stored jobs.
        _state.value = Dictation.Idle
        pumpDictation()
    }

    private fun drop(id: String) {
        // The queue is stopped before the audio goes, so recognition of this job is cut off
        // instead of reading a deleted file.
        pumpJob?.cancel()
        pumpJob = null
        jobs.get(id)?.let { File(it.audio).delete() }
        // With the job gone, a recognition already past this point finds no job in deliverDictated
        // and discards its text.
        jobs.remove(id)
        if (sendAfterJob == id) sendAfterJob = null
    }

    /**
     * A waiting recording is nudged to try again now. A failed one is queued
     * again, as a new job when its old one is gone but the audio is still there.
     */
    fun retryDictation() {
        when (val current = _state.value) {
            is Dictation.Waiting -> {
                // Marked busy at once so the UI reacts before the queue does.
                _state.value = current.copy(busy = true)
                // A running queue wakes up on the tick; otherwise start one.
                if (retryTicks.tryEmit(Unit) && pumpJob?.isActive == true) return
                pumpDictation()
            }
            is Dictation.Failed -> {
                // Text for this job already reached the draft but was not saved, so a retry only
                // saves again instead of recognising.
                if (current.saveOnly && current.jobId != null && current.audio != null) {
                    saveDictated(current.jobId, current.audio)
                    return
                }
                // The stored job is reused when present; otherwise a new job is made from audio
                // still on disk, with the current draft as draftBefore.
                val retried = current.jobId?.let { jobs.get(it) }
                    ?: current.audio?.takeIf { it.exists() }?.let { audio ->
                        DictationJob(
                            id = UUID.randomUUID().toString(), audio = audio.path,
                            account = jobs.account, chat = draft.key, draftBefore = draft.value.text,
                            createdAt = System.currentTimeMillis(), recording = false,
                        ).also { kept(jobs.put(it)) }
                    }
                // With neither the job nor the audio, there is nothing left to retry.
                if (retried == null) {
                    _state.value = Dictation.Idle
                    return
                }
                // recognise sees this Waiting state for the same id and keeps its message while it
                // works.
                _state.value = Dictation.Waiting(retried.id, "Распознаём ещё раз", busy = true)
                pumpDictation()
            }
            else -> {}
        }
    }

    fun dismissDictationError() {
        when (val current = _state.value) {
            is Dictation.Failed -> {
                // Audio is kept only when the preference asks for it and the file still exists.
                val keep = prefs.keepFailedAudio && current.audio?.exists() == true
                current.jobId?.let { id ->
                    if (!keep || jobs.update(id) { it.copy(dismissed = true) } == null) {
                        jobs.remove(id)
                    }
                }
                if (!keep) current.audio?.delete()
                _state.value = Dictation.Idle
                pumpDictation()
            }
            is Dictation.Waiting -> cancelDictation()
            else -> _state.value = Dictation.Idle
        }
    }

    /** The model chosen in settings, "small" when none is. */
    fun sttModel(): String = prefs.sttModel.ifBlank { "small" }

    fun setSttModel(id: String) {
        prefs.sttModel = id
    }

    /**
     * Models the configured endpoint offers. A failed ask falls back to the
     * list the last successful ask produced.
     */
    suspend fun loadSttModels(): List<String> {
        // Without a configured server there is nothing to ask, so the list is empty.
        val config = sttServer()?.config ?: return emptyList()
        val fetched = runCatching { SttClient.models(config.baseUrl, config.apiKey).map { it.first } }.getOrNull()
        // Only a non-empty answer replaces the cache; a failed ask (null) returns the cache, while
        // an empty answer returns an empty list.
        if (!fetched.isNullOrEmpty()) prefs.sttModelsCache = fetched
        return SttModels.ordered(fetched ?: prefs.sttModelsCache)
    }

    /** A recording is kept when the app goes to the background; only the pending send is not. */
    fun onBackground() {
        // Finishing with sendAfter false keeps the recording queued, so its text still arrives.
        if (_state.value is Dictation.Recording) finishDictation(sendAfter = false)
        dropSendAfter()
    }

    /** Cancels the send after recognition; [leaving] keeps a send that was asked for on the way out. */
    fun dropSendAfter(leaving: Boolean = false) {
        // Example: finishDictation(sendAfter = true, away = true) on job A sets both fields to A,
        // so dropSendAfter(true) returns and the send stays.
        if (leaving) {
            val away = sendAway
            if (away != null && away == sendAfterJob) return
        }
        sendAway = null
        sendAfterJob = null
        // The shown Transcribing state drops its send flag so the UI matches.
        val transcribing = _state.value as? Dictation.Transcribing
        if (transcribing != null && transcribing.sendAfter) {
            _state.value = transcribing.copy(sendAfter = false)
        }
    }

    /** Recognises this chat's saved recordings one after another. */
    private fun pumpDictation() {
        // Only one queue runs at a time; callers rely on this and cancel pumpJob first when they
        // need a restart.
        if (pumpJob?.isActive == true) return
        pumpJob = scope.launch {
            do {
                // A Dictator that lost ownership clears its progress state and stops, leaving its
                // jobs stored for the owner.
                if (!ownsDictation()) {
                    if (_state.value is Dictation.Waiting || _state.value is Dictation.Transcribing) {
                        _state.value = Dictation.Idle
                    }
                    return@launch
                }
                // Recording and Failed both halt the queue until the user finishes, retries or
                // dismisses.
                if (_state.value is Dictation.Recording || _state.value is Dictation.Failed) return@launch
                // The store is read again each round, so jobs added while the queue runs are
                // picked up.
                val job = jobs.forChat(draft.key).firstOrNull { !it.recording }
                if (job == null) {
                    if (_state.value is Dictation.Waiting || _state.value is Dictation.Transcribing) {
                        _state.value = Dictation.Idle
                    }
                    return@launch
                }
            } while (recognise(job))
        }
    }

    /** Tries one job until it is delivered or fails; true lets the queue go on. */
    private suspend fun recognise(start: DictationJob): Boolean {
        var job = start
        while (true) {
            // A first try is one never attempted before while its Transcribing state is shown,
            // typically a just-finished recording; only such a try uses the look-ahead route.
            val first = job.tries == 0 && (_state.value as? Dictation.Transcribing)?.opId == job.id
            if (!first) {
                // Later tries show Waiting, keeping the current message when it already belongs to
                // this job.
                _state.value = (_state.value as? Dictation.Waiting)
                    ?.takeIf { it.opId == job.id }
                    ?.copy(busy = true)
                    ?: Dictation.Waiting(job.id, "Распознаём сохранённую запись", busy = true)
            }
            val file = File(job.audio)
            // A job without audio cannot be recognised, so it is dropped and the queue moves on.
            if (!file.exists()) {
                jobs.remove(job.id)
                return true
            }
            when (val outcome = attempt(job, file, first)) {
                is SttOutcome.Text -> return deliverDictated(job, file, outcome.text)
                is SttOutcome.Fail -> {
                    if (sendAfterJob == job.id) sendAfterJob = null
                    // The skipPiece value from a LongSpeech.NoWords failure rides along so
                    // skipPiece can resume past that piece.
                    _state.value = Dictation.Failed(outcome.message, file, false, job.id, skipPiece = outcome.skip)
                    return false
                }
                is SttOutcome.Wait -> {
                    // A lost owner stops here without counting a try.
                    if (!ownsDictation()) return false
                    // The try count is persisted before waiting; a job removed meanwhile lets the
                    // queue move on instead.
                    job = jobs.update(job.id) { it.copy(tries = it.tries + 1) } ?: return true
                    _state.value = Dictation.Waiting(job.id, outcome.message, outcome.action, offline = outcome.offline)
                    // The wait grows with the try count through DictationJobs.retryDelayMs, and
                    // the loop then tries the same job again.
                    waitForChance(DictationJobs.retryDelayMs(job.tries))
                }
            }
        }
    }

    /** Waits [ms], or less when the link or a machine comes back, or the user retries. */
    private suspend fun waitForChance(ms: Long) {
        // drop(1) skips the flow's current value, so only a later change to Connected ends the
        // wait.
        val linkBack = client.connection.drop(1).filter { it == ConnState.Connected }.map { }
        // A change in the set of non-revoked machine ids counts as a machine coming back; repeats
        // of the same set are ignored.
        val machineBack = client.machines.map { all -> all.filterValues { !it.revoked }.keys }
            .distinctUntilChanged().drop(1).map { }
        // The first tick, reconnect or machine change ends the wait; a timeout ends it silently,
        // and recognise tries again either way.
        withTimeoutOrNull(ms) { merge(retryTicks, linkBack, machineBack).first() }
    }

    private suspend fun attempt(job: DictationJob, file: File, first: Boolean): SttOutcome {
        // The route looked up while recording only serves the first try.
        val ahead = routeAhead?.takeIf { first }
        // Cleared at once so any later try performs a fresh lookup.
        if (ahead != null) routeAhead = null
        // With the link down, only a known server route goes ahead; a finished look-ahead result
        // is preferred, without suspending on an unfinished one.
        if (!linkUp()) {
            val known = if (ahead != null && ahead.isCompleted) ahead.await() else dictationRoute
            if (known !is SttRoute.Server) {
                ahead?.cancel()
                return SttOutcome.Wait(NO_LINK)
            }
        }
        val found = try {
            if (ahead != null) {
                // Waits at most 20 s for the look-ahead, then cancels it and reports the machine
                // as not answering.
                withTimeoutOrNull(ROUTE_WAIT_MS) { ahead.await() }
                    ?: SttRoute.Unavailable("Компьютер не ответил вовремя.", SttAction("Проверить"))
                        .also { ahead.cancel() }
            } else {
                // Tries other than the first always look the route up afresh.
                route(true)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SttRoute.Unavailable(
                "Не удалось проверить компьютер: ${ErrorText.of(e)}",
                SttAction("Проверить"),
            )
        }
        if (found is SttRoute.Unavailable) {
            // The action is offered only when it has an enableOn; an action without one marks the
            // wait offline unless the route is waiting. No action gives offline false.
            val action = found.action?.takeIf { it.enableOn != null }
            val offline = found.action?.let { it.enableOn == null } == true && !found.waiting
            return SttOutcome.Wait(found.message, action, offline)
        }
        // A working route is remembered for offline decisions and shown as the place of
        // recognition.
        dictationRoute = found
        _where.value = where(found)
        return try {
            SttOutcome.Text(recogniseInPieces(found, job, file))
        } catch (e: CancellationException) {
            throw e
        } catch (e: LongSpeech.NoWords) {
            // The piece that produced no words is reported, so the user can skip it.
            SttOutcome.Fail(e.message ?: "", e.piece)
        } catch (e: SttException) {
            // A machine that failed is asked again next time.
            if (found is SttRoute.Machine) nodes.forgetStt(found.machineId)
            if (e.retryable) SttOutcome.Wait(ErrorText.of(e, "Ошибка распознавания"))
            else SttOutcome.Fail(ErrorText.of(e, "Ошибка"))
        } catch (e: Exception) {
            // Any other error is treated as temporary and waited out.
            SttOutcome.Wait(ErrorText.of(e, "Ошибка распознавания"))
        }
    }

    /** Recognises a long recording piece by piece, keeping what was heard so a retry resumes. */
    private suspend fun recogniseInPieces(route: SttRoute, job: DictationJob, file: File): String {
        // The stored copy holds pieces and heard texts saved by earlier tries, which the job
        // passed in may lack.
        val stored = jobs.get(job.id) ?: job
        // A plan is made only when none is stored; an empty plan is not saved.
        val pieces = stored.pieces.ifEmpty {
            LongSpeech.planOf(file).also { plan ->
                if (plan.isNotEmpty()) jobs.update(job.id) { it.copy(pieces = plan, heard = emptyList()) }
            }
        }
        return LongSpeech.recognise(
            file,
            pieces,
            if (stored.pieces.isEmpty()) emptyList() else stored.heard,
            { piece, count -> showPiece(job.id, piece, count) },
            { texts -> jobs.update(job.id) { it.copy(heard = texts) } },
            true,
        ) { part ->
            recogniserOverride?.invoke(route, part) ?: recogniseOn(route, part)
        }
    }

    // Progress only updates the state when it still shows this job.
    private fun showPiece(id: String, piece: Int, count: Int) {
        when (val current = _state.value) {
            is Dictation.Transcribing ->
                if (current.opId == id) _state.value = current.copy(piece = piece, pieces = count)
            is Dictation.Waiting ->
                if (current.opId == id) _state.value = Dictation.Waiting(
                    id, "Распознаём часть $piece из $count", busy = true, offline = false,
                )
            else -> {}
        }
    }

    /** Leaves out the piece that could not be heard and goes on with the rest. */
    fun skipPiece() {
        val failed = _state.value as? Dictation.Failed ?: return
        val id = failed.jobId ?: return
        val piece = failed.skipPiece ?: return
        // Adds an empty text for the failed piece only when exactly the earlier pieces were heard.
        // Example: skipPiece 3 with 3 heard texts gives 4, so the retry starts at the next piece.
        jobs.update(id) { if (it.heard.size == piece) it.copy(heard = it.heard + "") else it }
        // A Failed state is requeued from its stored job, now resuming after the skipped piece.
        retryDictation()
    }

    fun recordingMs(id: String): Long =
        jobs.get(id)?.let { PcmWav.durationMs(File(it.audio)) } ?: 0L

    fun recordingOf(d: Dictation): String? = when (d) {
        is Dictation.Failed -> d.jobId ?: d.audio?.path
        is Dictation.Waiting -> d.opId
        is Dictation.Transcribing -> d.opId
        else -> null
    }

    fun recordingFile(d: Dictation): File? {
        val audio = when (d) {
            is Dictation.Failed -> d.audio ?: d.jobId?.let { jobs.get(it) }?.let { File(it.audio) }
            is Dictation.Waiting -> jobs.get(d.opId)?.let { File(it.audio) }
            is Dictation.Transcribing -> jobs.get(d.opId)?.let { File(it.audio) }
            else -> null
        }
        // A recording whose file is gone yields null.
        return audio?.takeIf { it.exists() }
    }

    /** Hands the shown recording over to the caller and forgets its job. */
    fun takeRecording(id: String): File? {
        val current = _state.value
        // Only the recording currently shown can be taken.
        if (recordingOf(current) != id) return null
        val file = recordingFile(current) ?: return null
        pumpJob?.cancel()
        pumpJob = null
        // The job is forgotten but its file is not deleted; the returned file now belongs to the
        // caller.
        jobs.remove(id)
        if (sendAfterJob == id) sendAfterJob = null
        _state.value = Dictation.Idle
        pumpDictation()
        return file
    }

    fun canRecognise(): Boolean =
        hasSttServer() || client.machines.value.values.any { !it.revoked }

    fun dropRecording(id: String) {
        val current = _state.value
        if (recordingOf(current) != id) return
        // A Failed recording goes through dismissal, which may keep its audio; anything else is
        // cancelled.
        if (current is Dictation.Failed) dismissDictationError() else cancelDictation()
    }

    private suspend fun recogniseOn(route: SttRoute, file: File): String =
        SpeechNodeFinder.recognise(
            client, route, file, prefs.sttLanguage, SttHints.prompt(client, prefs) ?: "",
            client.happierSttConfig()?.model, prefs.talkOnlyMe(),
        )

    /** Puts recognised text into the draft; true lets the queue go on. */
    private fun deliverDictated(job: DictationJob, file: File, text: String): Boolean {
        // A job dropped during recognition discards its text and lets the queue continue.
        if (jobs.get(job.id) == null) return true
        val sendAfter = sendAfterJob == job.id
        if (sendAfter) sendAfterJob = null
        // Blank text clears the heard pieces, so a retry recognises the whole recording again.
        if (text.isBlank()) {
            jobs.update(job.id) { it.copy(heard = emptyList()) }
            _state.value = Dictation.Failed(NO_SPEECH, file, true, job.id)
            return false
        }
        val now = draft.value
        // Restored jobs always append, since the cursor of the earlier run is not known.
        val (merged, inPlace) = mergeDictated(now, job.draftBefore, text, job.id in restoredJobs)
        // Only the owning, live Dictator writes to the draft and consumes the job; otherwise the
        // text goes to draft.aside and the job stays stored.
        if (ownsDictation() && !disposed) {
            // consume removes the job and saves the merged draft together; the lambda moves a
            // draftBefore matching the pre-merge draft on to the merged text, so that job can
            // still insert in place.
            val stored = jobs.consume(job.id, draft.key, draft.stored(merged.text)) {
                if (inPlace && it.draftBefore == now.text) it.copy(draftBefore = merged.text) else it
            }
            restoredJobs.remove(job.id)
            // Sending needs an in-place insert into the same chat and a successful save; an
            // appended result cancels the send.
            val send = sendAfter && inPlace && job.chat == draft.key && stored
            if (!inPlace) draft.say(
                if (sendAfter) "Черновик изменился — расшифровка добавлена в конец, автоотправка отменена"
                else "Черновик изменился — расшифровка добавлена в конец"
            )
            draft.put(merged)
            draft.heard(text)
            // The text is already in the draft, so the failure offers only a save retry, which
            // goes through saveDictated.
            if (!stored) {
                _state.value = Dictation.Failed(NOT_SAVED, file, true, job.id, true)
                return false
            }
            _state.value = Dictation.Idle
            // The audio is deleted only after the job and draft were saved.
            file.delete()
            if (send) draft.send()
            return true
        }
        // Returning false stops this queue, since another Dictator now owns dictation.
        draft.aside(merged)
        _state.value = Dictation.Idle
        return false
    }

    private fun saveDictated(id: String, file: File) {
        // Saves the current draft and removes the job; on failure the same Failed state is shown
        // again.
        if (!jobs.consume(id, draft.key, draft.stored(draft.value.text))) {
            _state.value = Dictation.Failed(NOT_SAVED, file, true, id, true)
            return
        }
        file.delete()
        _state.value = Dictation.Idle
        pumpDictation()
    }

    fun elapsedMs(): Long = recorder.elapsedMs

    /** Saved recordings of this chat, and with [leftOver] those of no open chat, newest first. */
    fun keptRecordings(leftOver: Boolean): List<File> {
        // Finished recordings only; the live file is excluded below, along with missing files and
        // those under 400 ms.
        val here = jobs.forChat(draft.key).filter { !it.recording }.map { File(it.audio) }
        // Files reachable both ways are listed once through distinctBy on the path.
        val left = if (leftOver) jobs.left().map { File(it.audio) } else emptyList()
        val live = recorder.file?.takeIf { recorder.isRecording }?.path
        return (here + left)
            .distinctBy { it.path }
            .filter { it.path != live && it.exists() && PcmWav.durationMs(it) >= MIN_RECORDING_MS }
            .sortedByDescending { it.lastModified() }
    }

    val sendsFiles: Boolean get() = draft.sendsFiles

    fun sendRecordings(files: List<File>) {
        if (files.isNotEmpty() && !disposed) draft.sendFiles(files)
    }

    fun tell(message: String) {
        draft.say(message)
    }

    fun preview(d: Dictation, levels: List<Float> = emptyList()) {
        // Sets the state and levels directly, skipping every check the real flow makes.
        _state.value = d
        _levels.value = levels
    }

    fun dispose() {
        // Jobs and files stay stored, so the next instance's init repairs or recognises them.
        disposed = true
        dropSendAfter()
        recorder.stopQuietly()
        levelJob?.cancel()
        pumpJob?.cancel()
        routeAhead?.cancel()
        checkJob?.cancel()
    }

    companion object {
        /**
         * Recordings shorter than 400 ms are discarded everywhere a duration is checked.
         */
        const val MIN_RECORDING_MS = 400L
        private const val NOT_SAVED =
            "Текст в черновике, но не сохранился на устройстве: не хватает места. Освободите место и нажмите «Повторить»"
        private const val NO_LINK = "Нет связи с интернетом. Распознаем, как только связь появится."
        const val NO_SPEECH = "Речь не распознана"
        /**
         * Longest wait for the look-ahead route on a first try.
         */
        private const val ROUTE_WAIT_MS = 20_000L

        /**
         * Puts [text] where the cursor was when the draft still reads [before];
         * otherwise, or with [atEnd], appends it. The flag says whether the
         * draft was unchanged.
         */
        internal fun mergeDictated(
            now: TextFieldValue,
            before: String,
            text: String,
            atEnd: Boolean = false,
        ): Pair<TextFieldValue, Boolean> {
            // Example: "Hello" with the cursor at 5, unchanged, plus "world" gives "Hello world"
            // with the cursor at 11 and true.
            val untouched = now.text == before
            if (untouched && !atEnd) {
                val selection = now.selection
                // min and max handle a reversed selection, and any selected text is replaced by
                // the dictation.
                val head = now.text.substring(0, selection.min)
                val tail = now.text.substring(selection.max)
                // A space is added only after text that does not already end in a space or
                // newline.
                val gap = if (head.isNotEmpty() && !head.endsWith(" ") && !head.endsWith("\n")) " " else ""
                val inserted = gap + text
                return TextFieldValue(head + inserted + tail, TextRange(head.length + inserted.length)) to true
            }
            // Example: "Hi there  " changed from "Hi" plus "ok" gives "Hi there ok", cursor at the
            // end, flag false; with atEnd on an unchanged draft the flag stays true.
            val joined = if (now.text.isNotBlank()) now.text.trimEnd().toString() + " " + text else text
            return TextFieldValue(joined, TextRange(joined.length)) to untouched
        }
    }

    // Result of one attempt: text is delivered, Wait retries the same job after a pause, and Fail
    // stops the queue with a Failed state.
    private sealed interface SttOutcome {
        data class Text(val text: String) : SttOutcome
        data class Wait(val message: String, val action: SttAction? = null, val offline: Boolean = true) : SttOutcome
        data class Fail(val message: String, val skip: Int? = null) : SttOutcome
    }
}
