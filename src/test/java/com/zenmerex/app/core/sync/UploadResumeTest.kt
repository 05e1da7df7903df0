/*
 * Cuts an upload by throwing from its callback on the first call. It then sends the same file
 * again under the same id "u1" and checks that the stored copy matches byte for byte.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.ui.chat.ChatRelay
import java.io.File
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A file sent to the chat's computer that is cut off after its first piece goes on from there under the same upload id. */
@RunWith(RobolectricTestRunner::class)
class UploadResumeTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, so the folder is made only once the TemporaryFolder rule is active.
     */
    private val relay by lazy { ChatRelay(tmp.newFolder()) }

    @After fun stop() = relay.stop()

    @Test fun cutUploadResumes() = runBlocking { withTimeout(60_000) {
        // A fixed seed gives the same 300,000 bytes every run.
        val bytes = Random(7).nextBytes(300_000)
        val file = tmp.newFile("big.bin").apply { writeBytes(bytes) }
        val cut = runCatching { relay.client.uploadFile(relay.sid, "u1", "big.bin", "application/octet-stream", file) { throw IOException("cut at $it") } }
        assertTrue(cut.exceptionOrNull() is IOException)
        val done = relay.client.uploadFile(relay.sid, "u1", "big.bin", "application/octet-stream", file) {}
        assertArrayEquals(bytes, File(done.path).readBytes())
    } }
}
