/*
 * Checks VideoSend.prepare for a 720p send of a 1080p source. A smaller encode is written beside
 * the source as clip.mp4.720.mp4 with a clip.mp4.720.done marker, and a second call returns it
 * without encoding again. A failed encode makes prepare return null and give the fallback note on
 * both calls, while encoding only once. Each test ends with VideoSend.done on the source.
 */
package com.zenmerex.app.ui.video

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class VideoSendTest {
    @get:Rule val dir = TemporaryFolder()

    // 1080p, 20 s, 5 MiB: larger frame than 720p, so compressing is worth it.
    private val probe = VideoProbe(20_000, 1920, 1080, null)

    /**
     * Writes 5 MiB of zero bytes (5 shl 20). TemporaryFolder.newFile throws if the name already
     * exists, so each test calls this once.
     */
    private fun source() = dir.newFile("clip.mp4").apply { writeBytes(ByteArray(5 shl 20)) }

    @Test
    fun aSmallerEncodeIsSentAndReusedWithoutEncodingAgain() = runBlocking {
        val file = source()
        var encodes = 0
        // A fake encoder that counts its calls and writes 1 MiB, which is smaller than the 5 MiB
        // source.
        val encode: suspend (File, File, VideoQuality, (Float) -> Unit) -> Compressed = { _, out, _, _ ->
            encodes++
            out.writeBytes(ByteArray(1 shl 20))
            Compressed.Made
        }
        val sent = VideoSend.prepare(file, VideoQuality.P720, probe = { probe }, encode = encode)
        assertEquals(File(dir.root, "clip.mp4.720.mp4"), sent)
        assertTrue(File(dir.root, "clip.mp4.720.done").isFile)
        assertEquals(sent, VideoSend.prepare(file, VideoQuality.P720, probe = { probe }, encode = encode))
        assertEquals(1, encodes)
        VideoSend.done(file)
    }

    @Test
    fun aFailedEncodeSendsTheOriginalWithANoteAndIsNotRetried() = runBlocking {
        val file = source()
        var encodes = 0
        val notes = mutableListOf<String>()
        val encode: suspend (File, File, VideoQuality, (Float) -> Unit) -> Compressed = { _, _, _, _ ->
            encodes++
            Compressed.Failed
        }
        assertNull(VideoSend.prepare(file, VideoQuality.P720, onNote = { notes += it }, probe = { probe }, encode = encode))
        assertNull(VideoSend.prepare(file, VideoQuality.P720, onNote = { notes += it }, probe = { probe }, encode = encode))
        assertEquals(1, encodes)
        // The note is reported on each call, even though the encoder ran only once.
        assertEquals(listOf(VideoSend.fallbackNote(file.length()), VideoSend.fallbackNote(file.length())), notes)
        assertTrue(File(dir.root, "clip.mp4.720.mp4").exists().not())
        VideoSend.done(file)
    }
}
