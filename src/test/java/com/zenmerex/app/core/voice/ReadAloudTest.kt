/*
 * Tests run Speaker against a HappierClient whose machine calls are answered from the method name
 * and the request's "from" offset. The player records only each buffer's length and rate. speak
 * returns at once with the speaker Busy, and idleAfter waits until the speaker is Idle again and
 * has either played something or reported a failure. The played list is then compared with the
 * silent lead and the pieces in the order the computer sent them.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.sync.HappierClient
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Read aloud: the computer's speech comes back piece by piece and plays in order after one silent lead. */
@RunWith(RobolectricTestRunner::class)
class ReadAloudTest {
    /**
     * Filled from Speaker's IO coroutine and read by the test thread, so every access locks on it.
     */
    private val played = mutableListOf<Pair<Int, Int>>()
    private val player = object : AudioPlayer {
        override fun play(pcm: ShortArray, rate: Int) { synchronized(played) { played += pcm.size to rate } }
        override fun drain() {}
        override fun stop() {}
    }
    private val methods = mutableListOf<String>()

    private fun client(answer: (String, Long) -> Any) = HappierClient(Credentials("https://demo.invalid", "t", ByteArray(32), "secret")).apply {
        // A missing from counts as 0.
        seedPreviewMachineCalls { _, method, p -> synchronized(methods) { methods += method }; answer(method, p["from"].long ?: 0L) as kotlinx.serialization.json.JsonElement }
    }

    /**
     * A piece is samples × 2 zero bytes in base64 at 24 kHz, so piece(2400) is 0.1 s.
     */
    private fun piece(samples: Int) = mapOf("pcm" to B64.enc(ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN).array()), "rate" to 24_000)

    private suspend fun Speaker.idleAfter(timeout: Long = 5_000) = withTimeout(timeout) {
        // && binds tighter than ||, so the loop waits until the state is Idle and either something
        // has played or failed is set; after 5 s withTimeout throws.
        while (state.value !is Speaker.State.Idle || synchronized(played) { played.isEmpty() } && !failed) delay(20)
    }
    @Volatile private var failed = false

    @Test fun computerSpeechPlaysInOrder() = runBlocking {
        val c = client { method, from ->
            when (method) {
                "zenmerex.tts.speak" -> jsonOf("jobId" to "j1")
                "zenmerex.tts.read" -> if (from == 0L) jsonOf("chunks" to listOf(piece(2400), piece(1200)), "done" to false)
                    else jsonOf("chunks" to listOf(piece(600)), "done" to true)
                else -> jsonOf("ok" to true)
            }
        }
        val speaker = Speaker({ player }, CoroutineScope(SupervisorJob() + Dispatchers.IO))
        val errors = mutableListOf<String>()
        speaker.speak(c, "m1", "msg-1", "Привет, как дела?", onUnavailable = { errors += "unavailable" }, onError = { errors += it })
        // Busy is expected as soon as speak returns, before any piece has played.
        assertTrue(speaker.state.value is Speaker.State.Busy)
        speaker.idleAfter()
        assertEquals(emptyList<String>(), errors)
        // A 350 ms silent lead at 24 kHz, then the three pieces as the computer sent them.
        assertEquals(listOf(8400 to 24_000, 2400 to 24_000, 1200 to 24_000, 600 to 24_000), played)
        // Every piece was handed over, so the job is not cancelled.
        assertTrue("zenmerex.tts.cancel" !in methods)
    }

    /** A computer whose voice is off is reported, nothing plays, and the speaker is free again. */
    @Test fun voiceOffIsReportedNotPlayed() = runBlocking {
        // Every call answers that the voice is off.
        val c = client { _, _ -> jsonOf("state" to "off") }
        val speaker = Speaker({ player }, CoroutineScope(SupervisorJob() + Dispatchers.IO))
        var status: MachineTts.Status? = null
        // Setting failed lets idleAfter finish even though nothing plays.
        speaker.speak(c, "m1", "msg-2", "текст", onUnavailable = { status = it; failed = true }, onError = { failed = true })
        speaker.idleAfter()
        assertEquals(MachineTts.State.Off, status?.state)
        assertEquals(emptyList<Pair<Int, Int>>(), played)
    }
}
