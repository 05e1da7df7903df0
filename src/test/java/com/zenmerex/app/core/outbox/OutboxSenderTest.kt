/*
 * Runs OutboxSender against a loopback HttpServer. Its session messages endpoint answers 503 while
 * busy is positive and 200 after that, and records each accepted body in got. The sender saves its
 * queue through kept as one JSON string and waits a fixed 50 ms between tries. One test expects
 * two messages delivered in order, with the kept queue left empty. The other removes the endpoint
 * and expects the message to fail at once, with its reason stored.
 */
package com.zenmerex.app.core.outbox

import com.sun.net.httpserver.HttpServer
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.sync.Delivery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.InetSocketAddress
import java.util.Collections

class OutboxSenderTest {
    /** A loopback relay whose message endpoint answers 503 to the first [busy] posts. */
    private var busy = 1
    /**
     * The handler runs on the server's threads while the test reads got, so the list is
     * synchronized.
     */
    private val got = Collections.synchronizedList(mutableListOf<String>())
    private val relay = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/sessions/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            // busy-- compares first and decrements afterwards, so with busy = 1 the first post
            // gets 503 and every later post gets 200; only the bodies of 200 answers are recorded.
            val code = if (busy-- > 0) 503 else 200.also { got += body }
            val out = (if (code == 200) """{"ok":true}""" else """{"error":"busy"}""").toByteArray()
            ex.sendResponseHeaders(code, out.size.toLong()); ex.responseBody.use { it.write(out) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${relay.address.port}"
    /**
     * With SupervisorJob, one failed child does not cancel the sender's other work; stop cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The queue, kept the way the app keeps it: one JSON string. */
    private val kept = object : OutboxPersistence {
        var json: String? = null
        override fun load() = json
        override fun save(json: String?) { this.json = json }
    }

    private fun sender(): OutboxSender = OutboxSender(
        scope, kept,
        send = { item ->
            Http.request("POST", "$url/v1/sessions/${item.sessionId}/messages", "token", buildJsonObject {
                put("localId", item.localId); put("text", item.text)
            })
        },
        backoffMs = { 50L },
    )

    @After fun stop() { scope.cancel(); relay.stop(0) }

    private fun item(id: String, sid: String = "s1", text: String = "hello") =
        OutboxItem(id, sid, text, null, mapOf("k" to JsonPrimitive(1)), Delivery.Send, 1L)

    /** A send the relay refuses as busy is retried after its pause and then delivered, in order. */
    @Test fun sendsAndRetries() = runBlocking {
        val outbox = sender().also { it.start() }
        outbox.enqueue(item("a", text = "first"))
        outbox.enqueue(item("b", text = "second"))
        // a takes the single 503, its retry succeeds, and b must still be delivered after it.
        assertEquals(OutboxSender.Outcome.Delivered, outbox.outcome("a", 10_000))
        assertEquals(OutboxSender.Outcome.Delivered, outbox.outcome("b", 10_000))
        // The regex pulls the text field out of each recorded body, so the list gives the order in
        // which the relay accepted the messages.
        assertEquals(listOf("first", "second"), got.map { Regex("\"text\":\"([^\"]*)\"").find(it)!!.groupValues[1] })
        // Delivered items leave the saved queue, which then decodes to an empty list.
        assertEquals(emptyList<OutboxItem>(), OutboxCodec.decode(kept.json))
    }

    /** A refusal that retrying can't mend fails the message at once, with its reason kept. */
    @Test fun permanentRefusalFails() = runBlocking {
        // With no handler for this path, the JDK server answers 404 to these posts.
        relay.removeContext("/v1/sessions/")
        val outbox = sender().also { it.start() }
        outbox.enqueue(item("c"))
        assertEquals(OutboxSender.Outcome.Failed, outbox.outcome("c", 10_000))
        val failed = OutboxCodec.decode(kept.json).single()
        assertEquals(OutboxItem.State.Failed, failed.state)
        // The stored reason says the chat was not found on the server, which is what the 404 maps
        // to.
        assertEquals("Чат не найден на сервере", failed.error)
        assertNull(outbox.find("c")!!.sealed)
    }
}
