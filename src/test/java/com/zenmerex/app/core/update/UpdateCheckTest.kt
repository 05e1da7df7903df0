package com.zenmerex.app.core.update

import com.sun.net.httpserver.HttpServer
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetSocketAddress

class UpdateCheckTest {
    /** A loopback update site: a well-formed manifest and changelog, each with an ed25519 signature by some key. */
    private val seed = ByteArray(32) { 7 }
    private val manifest = """{"schema":1,"app":{"android":{"version":"9.9.9","file":"app.apk","size":3,"sha256":"${"a".repeat(64)}"}}}""".toByteArray()
    private val changelog = """{"schema":1,"versions":[{"version":"9.9.9","date":"01.01.2030","notes":"new"}]}""".toByteArray()
    private val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        fun serve(path: String, body: ByteArray) = createContext(path) { ex ->
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        serve("/updates/stable.json.sig", B64.enc(Crypto.ed25519Sign(seed, manifest)).toByteArray())
        serve("/updates/stable.json", manifest)
        serve("/updates/changelog.json.sig", B64.enc(Crypto.ed25519Sign(seed, changelog)).toByteArray())
        serve("/updates/changelog.json", changelog)
        start()
    }
    private val base = "http://127.0.0.1:${site.address.port}/updates"

    @After fun stop() = site.stop(0)

    /** The signing key is blank in this build, so no manifest passes: the check refuses. The changelog's key is not ours either. */
    @Test fun checkRefusesWithoutTheSigningKey() = runBlocking {
        assertEquals("", UpdateChannel.PUBLIC_KEY)
        val update = runCatching { UpdateChannel.fetch(base) }
        assertEquals("Файл обновления не прошёл проверку — повторите позже", update.exceptionOrNull()?.message)
        val history = runCatching { Changelog.fetch(base) }
        assertEquals("Подпись истории изменений не сходится", history.exceptionOrNull()?.message)
    }
}
