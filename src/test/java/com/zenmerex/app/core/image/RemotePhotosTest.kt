package com.zenmerex.app.core.image

import com.zenmerex.app.core.net.HttpException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** A photo by URL (a person's avatar) is fetched once, retried while the server fails, cached, and given up on when refused. */
class RemotePhotosTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun clear() { RemotePhotos.dir = null }

    @Test fun fetchedOnceRetriedAndRefused() = runBlocking {
        RemotePhotos.dir = tmp.newFolder("photos")
        val face = byteArrayOf(1, 2, 3)
        val asked = mutableListOf<String>()
        var failures = 2
        val fetch: suspend (String) -> ByteArray = { url ->
            asked += url
            when {
                url.endsWith("gone.png") -> throw HttpException(404, "")
                failures-- > 0 -> throw HttpException(503, "")
                else -> face
            }
        }
        assertArrayEquals(face, RemotePhotos.bytes("https://x.test/a.png", fetch, listOf(1L)))
        assertEquals(3, asked.size)
        // From the disk now: no fetch; a refresh of the file asks again.
        assertArrayEquals(face, RemotePhotos.file("https://x.test/a.png", fetch)!!.readBytes())
        assertEquals(3, asked.size)
        RemotePhotos.file("https://x.test/a.png", fetch, refresh = true)
        assertEquals(4, asked.size)
        // A refused photo is not asked again.
        assertNull(RemotePhotos.bytes("https://x.test/gone.png", fetch, listOf(1L)))
        assertEquals(5, asked.size)
    }
}
