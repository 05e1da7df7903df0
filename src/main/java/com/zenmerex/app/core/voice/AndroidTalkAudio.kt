package com.zenmerex.app.core.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import com.zenmerex.app.core.AppLog
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Microphone and playback of a live talk.
 *
 * Routes the phone's audio for either a dictation-like talk or a call-like one, holds the
 * audio focus for it, and streams 20 ms chunks of 16 kHz mono PCM to the listener. The echo
 * canceller and noise suppressor are attached to the microphone's session where available.
 */
class AndroidTalkAudio(context: Context) : TalkAudio {

    private val app = context.applicationContext
    private val manager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var callRouted = false
    private var modeBefore = AudioManager.MODE_NORMAL

    // One player per usage: the assistant's for dictation, voice communication's for calls.
    private val dictationVoice = AndroidAudioPlayer(AudioAttributes.USAGE_ASSISTANT)
    private val callVoice = AndroidAudioPlayer(AudioAttributes.USAGE_VOICE_COMMUNICATION)

    /** the way the microphone is reading; it also picks the player. */
    @Volatile private var way = TalkAudio.MicMode.Clean
    override val player: AudioPlayer get() = if (way == TalkAudio.MicMode.Phone) callVoice else dictationVoice

    private var record: AudioRecord? = null
    private var echo: AcousticEchoCanceler? = null
    private var noise: NoiseSuppressor? = null
    private var reader: Thread? = null
    private var listener: ((ShortArray) -> Unit)? = null
    private var opened: Pair<TalkAudio.MicMode, Boolean>? = null
    private var focus: AudioFocusRequest? = null

    @Synchronized
    override fun start(
        mode: TalkAudio.MicMode,
        echoCanceller: Boolean,
        onSamples: (ShortArray) -> Unit,
    ): TalkAudio.Info {
        // Ending any earlier talk first releases its microphone, routing and focus, so a second
        // start never leaves the first one holding them.
        stop()
        listener = onSamples
        return try {
            open(mode, echoCanceller)
        } catch (e: Exception) {
            // Undoes the routing and focus that open may already have taken before the error goes
            // up.
            stop()
            throw e
        }
    }

    @Synchronized
    @Throws(MicLostException::class)
    override fun setMic(mode: TalkAudio.MicMode, echoCanceller: Boolean): TalkAudio.Info {
        // opened is set only once a microphone is recording, so this fails unless a talk is
        // running.
        val before = opened ?: error("the talk has not started")
        closeMic()
        return try {
            val info = open(mode, echoCanceller)
            // Reopening in the same mode marks the result with fell.
            if (before.first == mode) {
                info.copy(fell = true)
            } else {
                info
            }
        } catch (e: Exception) {
            closeMic()
            // Put back the previous microphone; if that fails too, the microphone is lost.
            try {
                open(before.first, before.second)
            } catch (reopen: Exception) {
                // Both the new and the previous microphone failed; the message prefers the
                // reopen's error, then the first one.
                throw MicLostException(reopen.message ?: e.message ?: "занят")
            }
            // The previous microphone is back, so the caller sees the original failure.
            throw e
        }
    }

    private fun open(mode: TalkAudio.MicMode, echoCanceller: Boolean): TalkAudio.Info {
        // Routing comes first, so the microphone opens with the phone already in this way's mode
        // and focus.
        route(mode)
        return try {
            openMic(mode, echoCanceller)
        } catch (e: Exception) {
            // Only the microphone is closed; the routing is left for the caller to undo or reuse.
            closeMic()
            throw e
        }
    }

    /**
     * The audio the whole phone shares, and which of its two ways this talk runs on: the
     * assistant's voice, or a call's (in communication mode).
     */
    private fun route(mode: TalkAudio.MicMode) {
        // Switching ways cuts off whatever the previous way's player was sounding.
        if (way != mode) {
            // way is not yet updated here, so player is still the previous way's player.
            player.stop()
        }
        way = mode

        val entering = mode == TalkAudio.MicMode.Phone
        if (entering && !callRouted) {
            // Saved only on entering, so repeated call routes never overwrite it with
            // MODE_IN_COMMUNICATION.
            modeBefore = manager.mode
            callRouted = true
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            // Without a headset, a call plays through the loudspeaker.
            if (!headsetPresent()) {
                loudspeaker(true)
            }
        } else if (!entering && callRouted) {
            unroute()
        }

        // A new focus request replaces the previous one.
        focus?.let { runCatching { manager.abandonAudioFocusRequest(it) } }
        // The result of the request is not checked; the talk goes on without focus.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(
                        if (entering) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_ASSISTANT,
                    )
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .build()
        manager.requestAudioFocus(request)
        focus = request
    }

    private fun headsetPresent(): Boolean {
        val devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        return devices.any {
            // && binds tighter than ||, so the API check only gates the two BLE types.
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    (it.type == AudioDeviceInfo.TYPE_BLE_HEADSET || it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER)
        }
    }

    /** the speakerphone state put back by [unroute] below API 31. */
    private var speakerBefore = false

    private fun openMic(mode: TalkAudio.MicMode, echoCanceller: Boolean): TalkAudio.Info {
        val onSamples = listener ?: error("no listener")
        // In bytes; an error result is negative, which the max below outweighs. RATE * 2 is 32000
        // bytes, which is 16000 samples.
        val buffer = AudioRecord.getMinBufferSize(RATE, CHANNELS, FORMAT)
        // Speech recognition source for a clean microphone, voice communication (with the
        // platform's call processing) for a call.
        val source = if (mode == TalkAudio.MicMode.Clean) {
            MediaRecorder.AudioSource.VOICE_RECOGNITION
        } else {
            MediaRecorder.AudioSource.VOICE_COMMUNICATION
        }
        // at least a second of audio
        val microphone = AudioRecord(source, RATE, CHANNELS, FORMAT, max(buffer, RATE * 2))
        // A failed open shows up as this state rather than an exception; releasing frees the
        // device before failing.
        if (microphone.state != AudioRecord.STATE_INITIALIZED) {
            microphone.release()
            error("микрофон занят")
        }
        // Set before the effects are made, so closeMic can release the microphone if a later step
        // throws.
        record = microphone
        if ((mode == TalkAudio.MicMode.Phone || echoCanceller) && AcousticEchoCanceler.isAvailable()) {
            val canceller = AcousticEchoCanceler.create(microphone.audioSessionId)
            canceller?.enabled = true
            echo = canceller
        }
        // Noise suppression only in the call mode.
        noise = if (mode == TalkAudio.MicMode.Phone && NoiseSuppressor.isAvailable()) {
            NoiseSuppressor.create(microphone.audioSessionId)?.also { it.enabled = true }
        } else {
            null
        }
        microphone.startRecording()
        // Recorded only after recording starts, which setMic relies on to restore it.
        opened = mode to echoCanceller
        reader = thread(name = "talk-mic", isDaemon = true) {
            // 16000 * 20 / 1000 = 320 samples per chunk.
            val buffer = ShortArray(RATE * PACKET_MS / 1000)
            // The loop ends once closeMic clears record or a newer microphone replaces it.
            while (record === microphone) {
                val read = microphone.read(buffer, 0, buffer.size)
                if (read <= 0) {
                    break
                }
                // The buffer is reused, so each chunk is copied at its read length; onSamples runs
                // on this thread.
                onSamples(buffer.copyOf(read))
            }
        }
        // Reports the effects actually enabled, not the ones asked for.
        val info = TalkAudio.Info(echo?.enabled == true, noise?.enabled == true)
        AppLog.i(
            "Talk",
            "microphone (${mode}): echo canceller ${info.echoCanceller}, noise suppressor ${info.noiseSuppressor}",
        )
        return info
    }

    private fun loudspeaker(on: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the loudspeaker is chosen as the communication device.
            if (on) {
                val speaker = manager.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                // A failure is only logged; the call continues on whatever device the platform
                // chose.
                if (speaker == null || !manager.setCommunicationDevice(speaker)) {
                    AppLog.w("Talk", "the loudspeaker was not chosen")
                }
            } else {
                manager.clearCommunicationDevice()
            }
            return
        }
        if (on) {
            // Saved only when switching on, so switching off restores the state from before the
            // call.
            speakerBefore = manager.isSpeakerphoneOn
        }
        manager.isSpeakerphoneOn = if (on) true else speakerBefore
    }

    private fun unroute() {
        // Cleared first and each step guarded, so a failing step neither repeats nor skips the
        // other.
        callRouted = false
        runCatching { loudspeaker(false) }
        runCatching { manager.mode = modeBefore }
    }

    private fun closeMic() {
        record?.let { microphone ->
            record = null
            /**
             * record is nulled above so the reader loop stops; joining before release keeps read
             * off a released recorder.
             */
            runCatching { microphone.stop() }
            reader?.join(500)
            reader = null
            runCatching { microphone.release() }
        }
        echo?.release()
        echo = null
        noise?.release()
        noise = null
    }

    @Synchronized
    override fun stop() {
        // Every step here also copes with nothing being open, which is why start can call it
        // first.
        dictationVoice.stop()
        callVoice.stop()
        closeMic()
        listener = null
        opened = null
        if (callRouted) {
            unroute()
        }
        focus?.let { runCatching { manager.abandonAudioFocusRequest(it) } }
        focus = null
    }

    private companion object {
        /** the microphone's sample rate. */
        const val RATE = 16_000
        const val CHANNELS = AudioFormat.CHANNEL_IN_MONO
        const val FORMAT = AudioFormat.ENCODING_PCM_16BIT
        const val PACKET_MS = 20
    }
}
