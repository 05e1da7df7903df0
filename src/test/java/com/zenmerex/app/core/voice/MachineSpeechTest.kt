/*
 * Tests call MachineStt, MachineTts and MachineVoices directly against a HappierClient whose
 * machine calls are answered by each test's lambda. Every call is recorded with its method and
 * params, so tests check both the result and what was sent. wav writes a 16 kHz mono 16-bit PCM
 * WAV into a temporary folder, and its size shows whether the code compressed the audio before
 * sending it.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Speech on the user's computer over machine RPC: a voice message's transcript, and text read aloud. */
class MachineSpeechTest {
    @get:Rule val tmp = TemporaryFolder()
    private val calls = mutableListOf<Pair<String, JsonElement>>()
    private fun client(answer: (String, JsonElement) -> JsonElement?) =
        HappierClient(Credentials("https://demo.invalid", "t", ByteArray(32), "secret")).apply {
            seedPreviewMachineCalls { _, method, p -> synchronized(calls) { calls += method to p }; answer(method, p) }
        }

    /**
     * The file is a 44-byte header plus 2 bytes a sample, so 16000 samples, one second, make
     * 32,044 bytes.
     */
    private fun wav(samples: Int): java.io.File {
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own field: 36 header bytes plus the data.
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        // fmt chunk of 16 bytes: PCM format 1, 1 channel, 16000 Hz, byte rate 32000 (16000 × 2),
        // block align 2, 16 bits a sample.
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(samples * 2)
        // A ramp from 0 to 18900 repeating every 64 samples, so the data is not silence.
        repeat(samples) { b.putShort(((it % 64) * 300).toShort()) }
        return tmp.newFile().apply { writeBytes(b.array()) }
    }

    /** The recording goes as a compressed WAV in the language asked; the computer's text comes back trimmed. */
    @Test fun voiceMessageTranscript() = runBlocking {
        val c = client { _, p ->
            val audio = B64.dec(p["audio"].str!!)
            // The computer succeeds only on base64 audio that starts with RIFF and is marked wav;
            // the padded text checks trimming.
            if (String(audio, 0, 4) == "RIFF" && p["format"].str == "wav") jsonOf("ok" to true, "text" to "  Встреча в пять  ")
            else jsonOf("ok" to false, "errorCode" to "bad_audio")
        }
        assertEquals("Встреча в пять", MachineStt.transcribe(c, "m1", wav(16000), "RU", "Zenmerex"))
        val (method, p) = calls.single()
        assertEquals("zenmerex.stt.transcribe", method)
        assertEquals("ru" to "Zenmerex", p["language"].str to p["prompt"].str)
        // The raw second is 32,044 bytes, so fewer than 16000 sent bytes shows compression.
        assertTrue(B64.dec(p["audio"].str!!).size < 16000)
    }

    /** A busy computer may be asked again; a recording it can't read may not. */
    @Test fun transcriptFailuresTellWhetherToRetry() = runBlocking {
        // Each error code is paired with the retryable flag the exception must carry.
        for ((code, retry) in listOf("busy" to true, "bad_audio" to false, "too_long" to false)) {
            val c = client { _, _ -> jsonOf("ok" to false, "errorCode" to code) }
            try {
                MachineStt.transcribe(c, "m1", wav(1600), null, null)
                fail("$code must fail")
            } catch (e: SttException) {
                assertEquals(code, retry, e.retryable)
            }
        }
    }

    /** The computer takes the text as a job; its audio is read back piece by piece as 16-bit samples, then the job is done. */
    @Test fun readAloudPieces() = runBlocking {
        val pcm = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort(1).putShort(-2).putShort(300).putShort(-32768).array()
        val c = client { method, p ->
            when (method) {
                "zenmerex.tts.speak" -> jsonOf("jobId" to "job-${p["text"].str!!.length}")
                "zenmerex.tts.read" -> if (p["from"].long == 0L) {
                    // Four samples at rate 4 make exactly 1.0 s, the duration checked below.
                    jsonOf("chunks" to listOf(mapOf("pcm" to B64.enc(pcm), "rate" to 4)), "done" to false, "lead" to 0.5)
                } else jsonOf("chunks" to emptyList<Any>(), "done" to true, "metrics" to mapOf("model" to "kokoro", "firstMs" to 420, "rtf" to 0.25))
                else -> jsonOf("ok" to true)
            }
        }
        val job = MachineTts.speak(c, "m1", "Привет", "default", readAll = false, seed = 7, stress = true)
        assertEquals("job-6", job)
        val speak = calls.first().second
        assertEquals(7L, speak["seed"].long)
        // The "default" voice name is expected not to be sent as a voice.
        assertEquals(null, speak["voice"].str)
        val first = MachineTts.read(c, "m1", job!!, 0)
        assertFalse(first.done)
        assertArrayEquals(shortArrayOf(1, -2, 300, -32768), first.chunks.single().pcm)
        assertEquals(1.0, first.chunks.single().seconds, 0.0)
        // from is 1 because one chunk has already been read.
        val last = MachineTts.read(c, "m1", job, 1, 0L)
        assertTrue(last.done)
        assertEquals(MachineTts.Metrics("kokoro", 420, 0.25), last.metrics)
        MachineTts.cancel(c, "m1", job)
        assertEquals("zenmerex.tts.cancel", calls.last().first)
    }

    /** A computer whose voice is off refuses the text with its state, and the message names the computer. */
    @Test fun voiceOffIsReported() = runBlocking {
        // Every call, speak and status alike, answers that the voice is off.
        val c = client { _, _ -> jsonOf("state" to "off") }
        try {
            MachineTts.speak(c, "m1", "текст", null, readAll = false, seed = null, stress = false)
            fail("a computer with voice off must refuse")
        } catch (e: MachineTts.TtsUnavailable) {
            assertEquals(MachineTts.State.Off, e.state)
        }
        val status = MachineTts.status(c, "m1")
        assertEquals(MachineTts.State.Off, status.state)
        // The message is expected to quote the computer's name in «».
        assertTrue(MachineTts.message(status, "Дом").contains("«Дом»"))
    }

    /** Voice enrollment: the sample goes compressed, the computer keeps it and then knows the owner; a short take is refused with its code. */
    @Test fun voiceEnrollment() = runBlocking {
        var enrolled = false
        val c = client { method, p ->
            when (method) {
                "zenmerex.voices.enroll" -> if (B64.dec(p["audio"].str!!).size < 3000) jsonOf("ok" to false, "errorCode" to "too_short")
                    else jsonOf("ok" to true, "ready" to true, "sample" to mapOf("at" to 5L, "seconds" to 12, "pieces" to 3)).also { enrolled = true }
                "zenmerex.voices.check" -> jsonOf("who" to if (enrolled) "owner" else "unsure", "score" to 0.91)
                else -> jsonOf("ready" to enrolled)
            }
        }
        try {
            // The raw file is 3,244 bytes, so the expected refusal relies on enroll sending fewer
            // than 3,000 bytes.
            MachineVoices.enroll(c, "m1", wav(1600).readBytes())
            fail("a short take must be refused")
        } catch (e: MachineVoices.VoicesException) {
            assertEquals("too_short", e.code)
        }
        // 12 seconds at 16 kHz is 192,000 samples, matching the seconds the computer reports back.
        val status = MachineVoices.enroll(c, "m1", wav(16000 * 12).readBytes())
        assertTrue(status.ready)
        assertEquals(12, status.sample!!.seconds)
        assertEquals(MachineVoices.Who.Owner, MachineVoices.check(c, "m1", wav(16000).readBytes()).who)
    }
}
