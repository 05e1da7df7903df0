/*
 * Calls Http.request against a loopback HttpServer on a port the OS picks. Its /v1/auth handler
 * echoes back the Authorization header and the JSON it was sent, or answers 409 with an error code
 * when the body mentions used. The test checks three things: a token goes out as a Bearer header,
 * the body arrives as JSON, and an error status becomes an HttpException that carries both the
 * status and the body's error field.
 */
package com.zenmerex.app.core.net

import com.sun.net.httpserver.HttpServer
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

class HttpTest {
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun start() {
        // Port 0 asks the OS for a free port, and base reads that port back after start.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The stand-in answers who called with what, or refuses an invite as the relay does.
        server.createContext("/v1/auth") { ex ->
            val sent = ex.requestBody.readBytes().decodeToString()
            // This is a plain substring test on the raw body, so any body that contains used is
            // refused.
            val (code, body) = if ("used" in sent) 409 to """{"error":"invite-used"}"""
            else 200 to """{"auth":"${ex.requestHeaders.getFirst("Authorization")}","sent":$sent}"""
            val bytes = body.encodeToByteArray()
            // The declared length must equal the bytes written, or the exchange does not complete
            // cleanly.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun postsJsonWithTheTokenAndMapsAnErrorBodyToItsCode() = runBlocking {
        val answer = Http.request("POST", "$base/v1/auth", "t0k", buildJsonObject { put("invite", "fresh") })
        assertEquals("Bearer t0k", answer["auth"].str)
        assertEquals("fresh", answer["sent"]["invite"].str)
        try {
            // No token is sent this time, and the 409 must surface as a thrown HttpException, not
            // as a returned object.
            Http.request("POST", "$base/v1/auth", null, buildJsonObject { put("invite", "used") })
            fail("a 409 must throw")
        } catch (e: HttpException) {
            assertEquals(409, e.code)
            assertEquals("invite-used", e.errorCode)
        }
    }
}
