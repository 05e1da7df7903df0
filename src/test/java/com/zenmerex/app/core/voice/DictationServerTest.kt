/*
 * Serves /v1/audio/transcriptions from a loopback HttpServer on a free port. For each request it
 * records the Authorization header, the form's model field and whether a file part was sent. The
 * reply depends only on the model: "big" gets 400, "small" gets 200 with padded text, and anything
 * else gets 401. The tests run SpeechNodeFinder.recognise against it and check both the text and
 * that record.
 */
package com.zenmerex.app.core.voice

import com.sun.net.httpserver.HttpServer
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.SttConfig
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Dictation through an OpenAI-compatible server: POST {baseUrl}/audio/transcriptions on a loopback server. */
class DictationServerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val asked = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/audio/transcriptions") { ex ->
            val form = ex.requestBody.readBytes().decodeToString()
            // Takes the value after the model part's headers and blank line, up to the next CR; no
            // model part gives "", which falls to the 401 branch.
            val model = Regex("name=\"model\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r]*)").find(form)?.groupValues?.get(1) ?: ""
            // The server handles requests on its own thread, hence the lock; an entry reads like
            // "Bearer sk-1 big true".
            synchronized(asked) { asked += "${ex.requestHeaders.getFirst("Authorization")} $model ${"name=\"file\"" in form}" }
            val (code, body) = when (model) {
                "big" -> 400 to """{"error":"unknown model big"}"""
                "small" -> 200 to """{"text":"  Завтра в десять созвон. Спасибо за просмотр!  "}"""
                else -> 401 to """{"error":"bad key"}"""
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/v1"
    private val client = HappierClient(Credentials("https://demo.invalid", "t", ByteArray(32), "secret"))

    @After fun stop() = server.stop(0)

    /**
     * Zero bytes only; the server never reads the audio.
     */
    private fun take(): File = tmp.newFile("take.wav").apply { writeBytes(ByteArray(44 + 3200)) }

    /** The recording goes to the server with the key; an unknown model is retried once with the fallback, and the phantom tail is cut. */
    @Test fun dictationGoesToTheServer() = runBlocking {
        val text = SpeechNodeFinder.recognise(client, SttRoute.Server(SttConfig(base, "sk-1", "big")), take(), "ru", "", fallbackModel = "small")
        // The padding is trimmed and the trailing "Спасибо за просмотр!" is cut, leaving the first
        // sentence.
        assertEquals("Завтра в десять созвон.", text)
        assertEquals(listOf("Bearer sk-1 big true", "Bearer sk-1 small true"), asked)
    }

    /** A refused key is final: no retry with another model, and the error says the key was refused. */
    @Test fun refusedKeyIsNotRetried() = runBlocking {
        try {
            SpeechNodeFinder.recognise(client, SttRoute.Server(SttConfig(base, "bad", "other")), take(), "ru", "", fallbackModel = "small")
            fail("a refused key must fail")
        } catch (e: SttException) {
            assertFalse(e.retryable)
            assertTrue(e.message!!.contains("ключ"))
        }
        // Only the first request reached the server.
        assertEquals(1, asked.size)
    }
}
