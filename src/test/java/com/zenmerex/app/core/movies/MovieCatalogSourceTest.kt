package com.zenmerex.app.core.movies

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The film catalog from its update channel: the manifest's Ed25519 signature is checked before anything is taken. */
class MovieCatalogSourceTest {
    private val films = """{"schema":1,"films":[{"t":"Солярис","y":1972,"q":11000,"d":["Андрей Тарковский"]}]}""".encodeToByteArray()
    private val manifest = ("""{"version":"1","file":"films-20260101.json","bytes":${films.size},"sha256":"""" +
        Crypto.sha256(films).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') } + "\"}").encodeToByteArray()

    /** The channel as the stand-in serves it: the manifest, the films, and a .sig only when one is given. */
    private fun channel(sig: ByteArray?): (String) -> ByteArray = { url ->
        when {
            url.endsWith("/catalog/catalog.json") -> manifest
            url.endsWith("/catalog/catalog.json.sig") -> sig ?: throw java.io.FileNotFoundException(url)
            url.endsWith("/catalog/films-20260101.json") -> films
            else -> throw java.io.FileNotFoundException(url)
        }
    }

    @Test fun anUnsignedCatalogIsRefusedAndASignedOneTaken() = runBlocking {
        val dir = createTempDirectory("catalog").toFile()
        val refused = runCatching { MovieCatalogSource(dir, get = channel(null)).load() }
        assertTrue(refused.isFailure)
        assertFalse(File(dir, "films.json").exists())
        // Signed by a key the source trusts, the same catalog is taken and kept.
        val seed = ByteArray(32) { (it + 1).toByte() }
        val sig = B64.enc(Crypto.ed25519Sign(seed, manifest)).encodeToByteArray()
        val source = MovieCatalogSource(dir, get = channel(sig), publicKey = B64.enc(Crypto.ed25519PublicKey(seed)))
        assertEquals("Солярис", source.load().film(11000L)!!.title)
        assertTrue(File(dir, "films.json").exists())
        dir.deleteRecursively(); Unit
    }

    /** A kept catalog that no longer reads is fetched again, though the channel still has the version last checked. */
    @Test fun aDamagedKeptCatalogIsFetchedAgain() = runBlocking {
        val dir = createTempDirectory("catalog").toFile()
        val seed = ByteArray(32) { (it + 1).toByte() }
        val sig = B64.enc(Crypto.ed25519Sign(seed, manifest)).encodeToByteArray()
        fun source() = MovieCatalogSource(dir, get = channel(sig), publicKey = B64.enc(Crypto.ed25519PublicKey(seed)))
        source().load()
        File(dir, "films.json").writeText("""{"schema":1,"fi""")
        assertEquals("Солярис", source().load().film(11000L)!!.title)
        dir.deleteRecursively(); Unit
    }
}
