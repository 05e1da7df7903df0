/*
 * Runs HappierClient's account KV calls against a loopback HttpServer that keeps values in a map
 * and records every Authorization header. A GET returns the stored value or 404. A POST applies
 * the first mutation only if its version equals the current one, where a missing key counts as -1;
 * otherwise it answers 409 with the current version. Setting clash makes the next write to that
 * key meet a concurrent write, which lets the update-ask test show the client retrying over the
 * newer version.
 */
package com.zenmerex.app.core.sync

import com.sun.net.httpserver.HttpServer
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.update.NodeUpdateAsk
import com.zenmerex.app.core.update.NodeUpdateState
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Account KV through the client against a loopback relay: write, read back, and a stale write refused. */
class HappierClientKvTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: HttpServer
    /**
     * Maps each key to its value and version; the handler locks it because it runs on server
     * threads.
     */
    private val store = HashMap<String, Pair<String, Long>>()
    private val tokens = mutableListOf<String?>()
    /**
     * Names a key that another device writes once, just before the next write to that key lands;
     * it is cleared after use.
     */
    private var clash: String? = null

    @Before fun up() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/kv") { ex ->
            tokens += ex.requestHeaders.getFirst("Authorization")
            val (code, body) = synchronized(store) {
                if (ex.requestMethod == "GET") {
                    val key = ex.requestURI.path.removePrefix("/v1/kv/")
                    store[key]?.let { (v, ver) -> 200 to """{"key":"$key","value":"$v","version":$ver}""" } ?: (404 to """{"error":"not-found"}""")
                } else {
                    val m = HJson.parseToJsonElement(ex.requestBody.readBytes().decodeToString())["mutations"].arr!!.first()
                    val key = m["key"].str!!
                    // Another device writes [clash] just before this write reaches the relay.
                    if (key == clash) { store[key] = "другое" to (store[key]?.second ?: 0L) + 1; clash = null }
                    // A missing key has version -1, and that is the version a first write must
                    // send.
                    val current = store[key]?.second ?: -1L
                    // A matching write stores the value at max(current, 0) + 1, so -1 becomes 1
                    // and 1 becomes 2; an update ask is stored with phase accepted, as if the
                    // computer took it at once.
                    if (m["version"].long != current) 409 to """{"error":"version-mismatch","errors":[{"key":"$key","version":$current}]}"""
                    // The computer takes an update ask at once.
                    else { store[key] = m["value"].str!!.let { NodeUpdateAsk.fromValue(it)?.copy(phase = "accepted")?.toValue() ?: it } to current.coerceAtLeast(0) + 1; 200 to """{"results":[{"key":"$key","version":${current.coerceAtLeast(0) + 1}}]}""" }
                }
            }
            val bytes = body.encodeToByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After fun down() = server.stop(0)

    @Test fun kvWriteReadAndStaleWrite() = runBlocking {
        val url = "http://127.0.0.1:${server.address.port}"
        val client = HappierClient(Credentials(url, "tok", ByteArray(32), "secret"), tmp.newFolder("cache"), tmp.newFolder("media"))
        // A missing key reads as null at version -1.
        assertEquals(null to -1L, client.kvGet("plans.a"))
        assertEquals(1L, client.kvSet("plans.a", "one", -1L))
        assertEquals("one" to 1L, client.kvGet("plans.a"))
        try {
            // Sending -1 while the key is at version 1 is a stale write.
            client.kvSet("plans.a", "two", -1L)
            fail("a write over a stale version must be refused")
        } catch (e: HttpException) {
            assertEquals(409, e.code)
            assertEquals("version-mismatch", e.errorCode)
        }
        // The refused write leaves the stored value unchanged.
        assertEquals("one" to 1L, client.kvGet("plans.a"))
        // Every request carried the token as a Bearer header.
        assertTrue(tokens.all { it == "Bearer tok" })
    }

    /** A node update asked while another device writes its key: the relay's 409 is retried over the new version, and the computer takes it. */
    @Test fun nodeUpdateAskRetriesAClash() = runBlocking {
        val client = HappierClient(Credentials("http://127.0.0.1:${server.address.port}", "tok", ByteArray(32), "secret"), tmp.newFolder("cache"), tmp.newFolder("media"))
        // The clash raises the key to version 1 before the client's write lands, so a write made
        // as if the key were new gets 409 naming version 1.
        clash = NodeUpdateState.askKey("m1")
        // The server stores the ask as accepted, and in that case the call returns null.
        assertEquals(null, client.askNodeUpdate("m1", "телефон", busy = false))
        // The retry over version 1 is stored at version 2, one step past the clash.
        assertEquals(2L, store[NodeUpdateState.askKey("m1")]!!.second)
    }
}
