package com.zenmerex.app.core.auth

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.net.HttpException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /** A loopback relay: `/v1/auth` checks the challenge's ed25519 signature and gives a token per key. */
    private val relay = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/features") { ex ->
            val body = """{"features":{"sharing":{"contentKeys":{"enabled":false}}}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        createContext("/v1/auth") { ex ->
            val req = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
            fun field(k: String) = B64.dec(req[k]!!.jsonPrimitive.content)
            val key = field("publicKey")
            val ok = Crypto.ed25519Verify(key, field("challenge"), field("signature"))
            val invite = req["invite"]?.jsonPrimitive?.content
            val (code, body) = when {
                !ok -> 401 to """{"error":"bad signature"}"""
                invite != null && invite != "INV-1" -> 400 to """{"error":"invite-invalid"}"""
                else -> 200 to """{"token":"t-${B64.encUrl(key)}"}"""
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${relay.address.port}"

    @After fun stop() = relay.stop(0)

    /** Secret-key sign-in gets the relay's token; the account is kept in the encrypted store and read back. */
    @Test fun secretKeySignInIsKept() = runBlocking {
        val secret = ByteArray(32) { it.toByte() }
        val creds = AuthService.loginWithSecret(url, secret)
        assertEquals("t-" + B64.encUrl(Crypto.ed25519PublicKey(secret)), creds.token)

        val store = CredentialStore(ApplicationProvider.getApplicationContext())
        val (list, active) = Accounts.upsert(emptyList(), creds)
        store.saveAccounts(list, active.id)
        val (read, readActive) = CredentialStore(ApplicationProvider.getApplicationContext()).loadAccounts()
        assertEquals(active.id, readActive)
        assertEquals(creds.token, read.single().credentials.token)
        assertArrayEquals(creds.machineKey, read.single().credentials.machineKey)
    }

    /** Invite sign-up makes a new secret; a refused invite comes back as the relay's error code. */
    @Test fun inviteSignUp() = runBlocking {
        val (creds, secret) = AuthService.createAccount(url, " INV-1 ")
        assertEquals(32, secret.size)
        assertTrue(creds.token.startsWith("t-"))
        try {
            AuthService.createAccount(url, "nope")
            fail("a bad invite signs up")
        } catch (e: HttpException) {
            assertEquals(400, e.code)
            assertEquals("Такого кода приглашения нет — проверьте его или попросите новый.", AuthService.signUpError(e))
        }
    }
}
