package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * Says text out loud through a computer's speech synthesis: the computer produces audio pieces
 * that are read back and played here in order. Only one speech runs at a time; a new one stops
 * the previous.
 */
class Speaker(
    private val newPlayer: () -> AudioPlayer,
    private val scope: CoroutineScope,
) {
    sealed interface State {
        data class Busy(
            val key: String,
            val speaking: Boolean,
            val sessionId: String? = null,
            val accountId: String? = null,
        ) : State
        data object Idle : State
    }

    private var job: Job? = null
    // Token of the current speak call, set on the calling thread in speak() and cleared by stop().
    // A finishing coroutine resets the shared state only while its token is still current.
    @Volatile private var operation: Any? = null
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    private val _metrics = MutableStateFlow<Pair<String, MachineTts.Metrics>?>(null)
    /** The key and latest [MachineTts.Metrics] snapshot for the in-flight speak. */
    val metrics: StateFlow<Pair<String, MachineTts.Metrics>?> = _metrics

    @Volatile private var player: AudioPlayer? = null
    // Owner of the current automatic speech, if any; null for ordinary speech.
    @Volatile private var automaticOwner: Any? = null

    /**
     * Speaks [text] on the computer [machineId]. If the computer can't speak, [onUnavailable]
     * gets its status; playback failures are reported to [onError].
     */
    fun speak(client: HappierClient, machineId: String, key: String, text: String, voiceId: String? = null,
              readAll: Boolean = false, seed: Int? = null, stress: Boolean = true,
              onUnavailable: (MachineTts.Status?) -> Unit, onError: (String) -> Unit,
              sessionId: String? = null, automaticOwner: Any? = null) {
        // An automatic request never interrupts speech it doesn't own;
        // ordinary requests always replace the current speech.
        if (automaticOwner != null && _state.value is State.Busy && this.automaticOwner !== automaticOwner) return

        // Stopping first clears the old token, so the old coroutine's finally block leaves the new
        // state alone; the old coroutine's finally may still run after this call returns.
        stop()
        // Pause other playback while speaking.
        NowPlaying.interrupt()
        val op = Any()
        // Set before launch, so a stop() that follows at once clears it and the new coroutine will
        // not reset state afterwards.
        operation = op
        this.automaticOwner = automaticOwner
        val accountId = Accounts.idOf(client.creds)
        _state.value = State.Busy(key, speaking = false, sessionId = sessionId, accountId = accountId)
        job = scope.launch(Dispatchers.IO) {
            val player = SpeechAudioPlayer(newPlayer())
            this@Speaker.player = player
            // Set once every piece of the remote job has been handed over.
            val allSent = AtomicBoolean(false)
            var pieces = 0
            var reported = false
            val fail: (String) -> Unit = { message ->
                reported = true
                AppLog.w("Voice", message)
                onError(message)
            }
            var jobId: String? = null
            try {
                AppLog.i("Voice", "speak $key on $machineId: ${text.length} chars")
                jobId = try {
                    MachineTts.speak(client, machineId, text, voiceId, readAll, seed, stress)
                } catch (error: MachineTts.TtsUnavailable) {
                    AppLog.w("Voice", "speak: $machineId unavailable (${error.state})")
                    onUnavailable(MachineTts.Status(error.state))
                    // The finally block still runs; jobId is still null here, so no remote cancel
                    // is sent.
                    return@launch
                }
                val started = jobId
                if (started == null) {
                    AppLog.w("Voice", "speak: $machineId did not take the text")
                    onUnavailable(MachineTts.status(client, machineId))
                    return@launch
                }
                AppLog.i("Voice", "speak: job $started")
                val measured: (MachineTts.Read) -> MachineTts.Read = { read ->
                    read.metrics?.let { _metrics.value = key to it }
                    read
                }
                val sentAll = playAhead(
                    { index -> measured(MachineTts.read(client, machineId, started, index)) },
                    player,
                    {
                        // The first piece played switches the state to speaking; pieces counts
                        // only pieces actually played.
                        pieces++
                        if (operation === op) {
                            _state.value = State.Busy(key, speaking = true, sessionId = sessionId, accountId = accountId)
                        }
                    },
                    fail,
                ) { index -> MachineTts.read(client, machineId, started, index, 0L) }
                // Left false when playAhead stops early, so the finally block cancels the remote
                // job.
                if (sentAll) allSent.set(true)
                // Skipped after cancellation so stop() does not wait for queued audio.
                if (isActive) player.drain()
                AppLog.i("Voice", "speak: $pieces pieces played, all sent=${allSent.get()}")
                // The reported flag stops a second message when fail already ran inside playAhead.
                if (isActive && pieces == 0 && !reported) {
                    fail("Озвучка прервалась: компьютер не прислал звука — попробуйте ещё раз")
                }
            } catch (e: CancellationException) {
                // Rethrown so that a stop() or replacement is never reported through onError.
                throw e
            } catch (e: Exception) {
                fail("Озвучка прервалась: ${e.message ?: "нет связи с компьютером"}")
            } finally {
                player.stop()
                // A newer speak may already have installed its own player, which must not be
                // cleared here.
                if (this@Speaker.player === player) this@Speaker.player = null
                // Unless every piece was handed over, cancel the remote job so the computer stops synthesising.
                val stale = jobId
                // A null jobId means the computer never started a job, so there is nothing to
                // cancel.
                if (stale != null && !allSent.get()) {
                    // Runs under NonCancellable because this block is usually reached through
                    // cancellation, where a suspending call would otherwise throw at once.
                    withContext(NonCancellable) { MachineTts.cancel(client, machineId, stale) }
                }
                // Only clear shared state if no newer speak() or stop() has taken over.
                if (operation === op) {
                    operation = null
                    this@Speaker.automaticOwner = null
                    _state.value = State.Idle
                }
            }
        }
    }

    /** Stops whatever is playing now. */
    fun stop() {
        // Drop the token first so the cancelled coroutine leaves the shared state alone.
        operation = null
        // Cleared with the token so a later automatic request with any owner may start.
        automaticOwner = null
        job?.cancel()
        job = null
        // Stops audio at once instead of waiting for the cancelled coroutine's finally block.
        player?.stop()
        _state.value = State.Idle
    }

    /** Stop only if the current speech belongs to [owner]. */
    fun stopAutomatic(owner: Any) { if (automaticOwner === owner) stop() }
}

/**
 * Проигрывание голоса с опережением: реплика начинает звучать с первого
 * же кадра, следующие кадры догружаются, пока играет текущий.
 *
 * read(offset) читает кадры, начиная с offset. Если задан probeRead, первый
 * вызов идёт через него, и по его длительности оценивается запас чтения
 * (в секундах голоса, коридор [0.25..1.0]).
 *
 * Возвращает true, если сервер сообщил, что реплика отдана целиком.
 */
@OptIn(ExperimentalCoroutinesApi::class)
suspend fun playAhead(
    read: suspend (offset: Int) -> MachineTts.Read,
    player: AudioPlayer,
    onSpeaking: () -> Unit,
    onError: (String) -> Unit,
    secondNanos: Double = 1e9,
    dryNanos: Long = 300_000_000,
    pollMs: Long = 100,
    probeRead: (suspend (Int) -> MachineTts.Read)? = null,
): Boolean = coroutineScope {
    val pieces = Channel<MachineTts.Chunk>(Channel.UNLIMITED)
    // Желаемый запас голоса в очереди, в микросекундах.
    val lead = AtomicLong(0)
    val fetched = AtomicBoolean(false)
    // Сколько голоса прочитано, но ещё не отдано проигрывателю, в микросекундах.
    val held = AtomicLong(0)
    var sentAll = false
    val fetching = launch {
        try {
            var probe = probeRead
            var offset = 0
            var budget = 0.0
            while (isActive) {
                val page: MachineTts.Read
                if (probe != null) {
                    val start = System.nanoTime()
                    page = probe(offset)
                    // Probe time plus 0.1 s, clamped: a 0.4 s probe gives 0.5 s of lead, and
                    // anything over 0.9 s gives 1.0 s.
                    budget = ((System.nanoTime() - start) / secondNanos + 0.1).coerceIn(0.25, 1.0)
                    probe = null
                } else {
                    page = read(offset)
                }
                // On the last page the lead drops to zero, so the wait loop below stops holding
                // back the tail.
                lead.set((if (page.done) 0.0 else max(page.lead, budget) * 1e6).toLong())
                for (chunk in page.chunks) {
                    held.addAndGet((chunk.seconds * 1e6).toLong())
                    pieces.send(chunk)
                }
                offset += page.chunks.size
                if (page.done) {
                    page.error?.let { onError("Озвучка прервалась: ${it.take(120)}") }
                    page.warning?.let { onError(it) }
                    sentAll = true
                    break
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported through onError.
            throw e
        } catch (e: Exception) {
            onError("Озвучка прервалась: ${e.message ?: "нет связи с компьютером"}")
        } finally {
            fetched.set(true)
            // Closing makes receiveCatching return closed, which ends playback once the queue
            // drains.
            pieces.close()
        }
    }
    // Момент (nanoTime), когда проигрыватель доиграет всё уже отданное.
    var deadline = 0L
    while (isActive) {
        val left = deadline - System.nanoTime()
        val c = if (left > dryNanos) {
            // Звука в запасе хватает: ждём кадр не дольше, чем до порога dryNanos.
            val next = select<ChannelResult<MachineTts.Chunk>?> {
                pieces.onReceiveCatching { it }
                // Wakes when the remaining sound falls to dryNanos: 500 ms left with a 300 ms
                // threshold waits 200 ms, never under 1 ms.
                onTimeout(max(1L, (left - dryNanos) / 1_000_000L)) { null }
            } ?: continue
            next.getOrNull() ?: break
        } else {
            val chunk = pieces.receiveCatching().getOrNull() ?: break
            // Пока чтение идёт, копим запас не меньше lead, прежде чем играть дальше.
            while (isActive && !fetched.get()) {
                // Sound already handed to the player, in microseconds, to compare with held and
                // lead.
                val ahead = (max(0L, deadline - System.nanoTime()) / secondNanos * 1e6).toLong()
                if (held.get() + ahead >= lead.get()) break
                delay(pollMs)
            }
            chunk
        }
        held.addAndGet(-(c.seconds * 1e6).toLong())
        onSpeaking()
        // If the player ran dry, the chunk is timed from now rather than from a past deadline.
        val start = max(deadline, System.nanoTime())
        deadline = (c.seconds * secondNanos).toLong() + start
        player.play(c.pcm, c.rate)
    }
    // Waits for the reader so sentAll is final.
    fetching.join()
    sentAll
}
