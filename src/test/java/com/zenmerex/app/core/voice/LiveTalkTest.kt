/*
 * Tests drive a Talk against a HappierClient whose machine calls are answered in-process by each
 * test's lambda, with every method name appended to calls. The talk helper builds the Talk on one
 * IO scope that is cancelled after each test. The until helper polls a value every 20 ms until it
 * passes a check, so a state that never arrives fails with a timeout instead of hanging. Each test
 * starts the talk, then waits for lines, phase, remedy or recorded calls to reach an expected
 * value. The default audio is a silent TalkAudio, and one test uses AndroidTalkAudio over a
 * Robolectric AudioRecord source instead.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import com.zenmerex.app.core.crypto.B64
import kotlin.math.PI
import kotlin.math.sin

/** A live voice talk with an assistant on the computer: start, phrases heard and answered, barge in, end. */
@RunWith(RobolectricTestRunner::class)
class LiveTalkTest {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the rest, and the scope is
     * cancelled in stop so a talk's background work does not outlive its test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The answering lambda may run on IO threads, so every write and read locks on this list, and
     * tests check a copy taken under the lock.
     */
    private val calls = mutableListOf<String>()

    // The microphone and speaker: the phone's device, here quiet.
    private val audio = object : TalkAudio {
        override val player = object : AudioPlayer {
            override fun play(pcm: ShortArray, rate: Int) {}
            override fun drain() {}
            override fun stop() {}
        }
        // onSamples is never called, so no microphone audio reaches the talk; it reports neither
        // an echo canceller nor a noise suppressor.
        override fun start(mode: TalkAudio.MicMode, echoCanceller: Boolean, onSamples: (ShortArray) -> Unit) =
            TalkAudio.Info(echoCanceller = false, noiseSuppressor = false)
        override fun setMic(mode: TalkAudio.MicMode, echoCanceller: Boolean) = TalkAudio.Info(false, false)
        override fun stop() {}
    }

    @After fun stop() = scope.cancel()

    private fun talk(audio: TalkAudio = this.audio, answer: (String, JsonElement) -> JsonElement): Talk {
        val client = HappierClient(Credentials("https://demo.invalid", "t", ByteArray(32), "secret")).apply {
            // The first lambda argument is ignored; the method name is recorded before the test's
            // answer is computed, so a call counts even if answer throws.
            seedPreviewMachineCalls { _, method, p -> synchronized(calls) { calls += method }; answer(method, p) }
        }
        // node answers with the machine id "m1" and its display name; bargeIn is on and fillers
        // are off for every talk built here.
        return Talk(client, node = { "m1" to "Стол" }, none = { "нет" }, sessionId = "s1", audio = audio, scope = scope,
            voiceId = null, seed = null, fillers = TalkFillers.Off, bargeIn = true)
    }

    private fun <T> until(what: () -> T, ok: (T) -> Boolean): T = runBlocking {
        // withTimeout throws TimeoutCancellationException after 10 s; a value that passes on the
        // first read returns with no delay.
        withTimeout(10_000) { var v = what(); while (!ok(v)) { delay(20); v = what() }; v }
    }

    @Test fun talkShowsLinesAndEndsOnTheComputer() {
        // The first events poll returns three events with next 3, and later polls wait 200 ms and
        // return none, so the talk's poll loop does not spin.
        var polled = 0
        val t = talk { method, _ ->
            when (method) {
                "zenmerex.talk.start" -> jsonOf("ok" to true, "talkId" to "t1", "phrases" to true)
                "zenmerex.talk.events" -> if (polled++ == 0) jsonOf("ok" to true, "next" to 3, "events" to listOf(
                    jsonOf("i" to 0, "t" to "state", "state" to "thinking"),
                    jsonOf("i" to 1, "t" to "user", "text" to "Какая погода?"),
                    jsonOf("i" to 2, "t" to "answer", "key" to "k1", "text" to "Солнечно."),
                )) else runBlocking { delay(200); jsonOf("ok" to true, "next" to 3, "events" to emptyList<Any>()) }
                else -> jsonOf("ok" to true)
            }
        }
        t.start()
        // The state event makes no line, so two lines means both the user phrase and the answer
        // arrived.
        val lines = until({ t.lines.value }) { it.size == 2 }
        assertEquals(listOf(true to "Какая погода?", false to "Солнечно."), lines.map { it.mine to it.text })
        // The phase set by the state event is expected to remain after the user and answer events.
        assertEquals(MachineTalk.Phase.Thinking, t.phase.value)
        // Barging in by a tap stops the voice and tells the computer.
        t.stopSpeaking()
        until({ synchronized(calls) { calls.toList() } }) { "zenmerex.talk.control" in it }
        t.close()
        until({ synchronized(calls) { calls.toList() } }) { "zenmerex.talk.end" in it }
        assertEquals(MachineTalk.Phase.Ended, t.phase.value)
    }

    /** Barge in by voice, only the owner's: the phone's microphone (the host's AudioRecord; no echo canceller here) hears
     *  someone speak on as the answer's voice starts; the heard audio goes to the computer, and on its «the owner» the voice stops. */
    @Test fun ownerBargesInByVoice() {
        // n counts samples across reads, so the sine stays continuous from one read to the next.
        var n = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // At 16 samples per millisecond, a 320-sample read sleeps 20 ms.
                Thread.sleep(size / 16L) // a microphone gives 20 ms of sound in 20 ms: a 150 Hz voice
                // An amplitude of 6000 out of 32767 at 150 Hz gives a period of about 106.7
                // samples at 16 kHz.
                for (i in off until off + size) a[i] = (6000 * sin(2 * PI * 150 * n++ / 16000)).toInt().toShort()
                return size
            }
        })
        // lateinit because the answering lambda reads t.phase and is created before t is assigned.
        lateinit var t: Talk
        var said = false
        t = talk(AndroidTalkAudio(RuntimeEnvironment.getApplication())) { method, _ ->
            when (method) {
                "zenmerex.talk.start" -> jsonOf("ok" to true, "talkId" to "t1", "phrases" to true, "barge" to "owner")
                // 20 s of the answer's voice, once the person is heard.
                "zenmerex.talk.events" -> if (!said && t.phase.value == MachineTalk.Phase.Hearing) { said = true
                    // 320,000 silent samples at 16 kHz make 20 s of voice, sent once, and only
                    // after the phase reaches Hearing.
                    jsonOf("ok" to true, "next" to 1, "events" to listOf(
                        jsonOf("i" to 0, "t" to "say", "audio" to B64.enc(ImaAdpcm.encodeWav(ShortArray(320_000), 16000)))))
                } else runBlocking { delay(100); jsonOf("ok" to true, "next" to 1, "events" to emptyList<Any>()) }
                "zenmerex.talk.barge" -> jsonOf("owner" to true)
                else -> jsonOf("ok" to true)
            }
        }
        t.start()
        // The heard audio has gone to the computer once talk.barge is recorded; its answer of
        // owner true should then stop the voice.
        until({ synchronized(calls) { calls.toList() } }) { "zenmerex.talk.barge" in it }
        until({ t.voiceSounds.value }) { !it }
        t.close()
    }

    /** A computer without recognition offers the remedy; a switch-on that fails leaves it to be tried again. */
    @Test fun failedRemedyCanBeTriedAgain() {
        // Start refuses with no_stt, and every later call, including the remedy's own, answers
        // with a failed state.
        val t = talk { method, _ ->
            when (method) {
                "zenmerex.talk.start" -> jsonOf("ok" to false, "errorCode" to "no_stt")
                else -> jsonOf("state" to "failed", "error" to "нет модели")
            }
        }
        t.start()
        val offer = until({ t.remedy.value }) { it != null }!!
        assertTrue(!offer.busy)
        var ready = false
        // The switch-on fails, so this callback is expected never to run.
        t.applyRemedy { ready = true }
        // tried becomes true once the attempt has finished.
        val after = until({ t.remedy.value }) { it?.tried == true }!!
        assertTrue(!after.busy && !ready)
        assertEquals(MachineTalk.Phase.Unavailable, t.phase.value)
    }

    /** A microphone that does not open ends the talk, on the computer too. */
    @Test fun busyMicEndsTheTalkOnTheComputer() {
        // Class delegation forwards every member to the silent audio except start, which throws as
        // an unavailable microphone would.
        val busyMic = object : TalkAudio by audio {
            override fun start(mode: TalkAudio.MicMode, echoCanceller: Boolean, onSamples: (ShortArray) -> Unit): TalkAudio.Info =
                throw IllegalStateException("занят другим приложением")
        }
        val t = talk(busyMic) { method, _ ->
            if (method == "zenmerex.talk.start") jsonOf("ok" to true, "talkId" to "t1", "phrases" to true) else jsonOf("ok" to true)
        }
        t.start()
        until({ t.phase.value }) { it == MachineTalk.Phase.Ended }
        until({ synchronized(calls) { calls.toList() } }) { "zenmerex.talk.end" in it }
    }
}
