package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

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
                        _state.value = State.Busy(key, speaking = true, sessionId = sessionId, accountId = accountId)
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
