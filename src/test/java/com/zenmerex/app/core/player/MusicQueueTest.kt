/*
 * Drives NowPlaying with a fake PlayerEngine that records the names of the files it opens, a
 * PlayFiles cache in a temporary folder and, in the first test, a SpeedStore backed by a map. Each
 * PlayItem fetches its bytes lazily through a callback that records its id and hands a new
 * temporary file to keep. The until helper idles the Robolectric main looper between polls so work
 * posted to it can run. The tests cover queue order, previous, per-kind speed, a voice item
 * starting a queue of its own, and a song titled from its ID3v1 tag.
 */
package com.zenmerex.app.core.player

import android.os.Looper
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A chat's music plays as a queue: newest first, next and previous, speed kept per kind; a voice message never runs into music. */
@RunWith(RobolectricTestRunner::class)
class MusicQueueTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * opened and fetched are appended under a lock and read by the test once until has settled.
     */
    private val opened = mutableListOf<String>()
    private val speeds = mutableMapOf<PlayKind, Float>()

    /** The engine the player drives: it records what it opened and reports it playing. */
    private inner class Engine : PlayerEngine {
        var playing = false
        override fun open(file: File, kind: PlayKind): Long { synchronized(opened) { opened += file.name }; return 1_000 }
        override fun play() { playing = true }
        override fun pause() { playing = false }
        override fun seekTo(ms: Long) {}
        override fun setSpeed(speed: Float) {}
        override fun positionMs(): Long = 0
        override fun durationMs(): Long = 1_000
        override fun ended(): Boolean = false
        override fun release() {}
    }

    /**
     * Polls what every 10 ms for at most 5 s, idling the main looper on each round, and fails with
     * timed out after that.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private val fetched = mutableListOf<String>()

    /**
     * The fetch records the id, then writes 64 bytes to a new temporary file and passes that file
     * to keep.
     */
    private fun item(id: String, kind: PlayKind, at: Long) = PlayItem(id = id, kind = kind, name = "$id.mp3", at = at) { keep ->
        synchronized(fetched) { fetched += id }
        keep(tmp.newFile("$id-src.mp3").apply { writeBytes(ByteArray(64)) })
    }

    /**
     * NowPlaying is used statically, so close runs after each test to reset it.
     */
    @After fun close() = NowPlaying.close()

    @Test fun chatMusicPlaysAsAQueue() {
        NowPlaying.install({ Engine() }, PlayFiles(tmp.newFolder("cache")), object : SpeedStore {
            override fun speed(kind: PlayKind) = speeds[kind] ?: 1f
            override fun setSpeed(kind: PlayKind, speed: Float) { speeds[kind] = speed }
        })
        // The songs are listed out of time order, with at values 1, 3 and 2.
        val songs = listOf(item("old", PlayKind.Music, 1), item("new", PlayKind.Music, 3), item("mid", PlayKind.Music, 2))
        // Index 0 is old, the oldest song.
        NowPlaying.play(songs, 0)
        until { NowPlaying.state.value?.loading == false }
        // Newest first: the started song sits last, with the two newer ones before it.
        assertEquals(listOf("new", "mid", "old"), NowPlaying.music.value.items.map { it.id })
        // With old last, mid sits just before it, so previous moves to mid.
        assertTrue(NowPlaying.state.value!!.hasPrevious)
        NowPlaying.previous()
        until { NowPlaying.state.value?.item?.id == "mid" && NowPlaying.state.value?.loading == false }
        // cycleSpeed must store the new speed under the Music kind.
        NowPlaying.cycleSpeed()
        assertEquals(NowPlaying.state.value!!.speed, speeds[PlayKind.Music])

        // A voice message starts its own queue: no music comes after it.
        NowPlaying.play(listOf(item("v1", PlayKind.Voice, 4), item("song", PlayKind.Music, 5)), 0)
        until { NowPlaying.state.value?.item?.id == "v1" && NowPlaying.state.value?.loading == false }
        assertEquals(false, NowPlaying.state.value!!.hasNext)
        // Only played items were fetched: old, then mid, then v1; new and song never were.
        assertEquals(listOf("old", "mid", "v1"), fetched)
        // There was one open for each fetched file, three in all.
        assertEquals(3, opened.size)
    }

    /** A small song that carries only an ID3v1 tag plays under the tag's title and artist. */
    @Test fun songNamedByItsId3v1Tag() {
        NowPlaying.install({ Engine() }, PlayFiles(tmp.newFolder("cache")), null)
        // Each text field is padded with zeros or cut to 30 bytes, the ID3v1 field width.
        fun field(text: String) = text.toByteArray(Charsets.ISO_8859_1).copyOf(30)
        val frame = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64) + ByteArray(413)
        // The tag is 3 + 30 + 30 + 30 + 35 = 128 bytes: title, artist, album, then 35 bytes
        // covering the remaining fields.
        val tag = "TAG".toByteArray() + field("Dawn") + field("Morning Band") + field("Hours") + ByteArray(35)
        // The file is frame twice followed by the tag, so the tag fills the last 128 bytes, where
        // ID3v1 places it.
        val song = PlayItem(id = "dawn", kind = PlayKind.Music, name = "track01.mp3", at = 1) { keep ->
            keep(tmp.newFile("dawn-src.mp3").apply { writeBytes(frame + frame + tag) })
        }
        NowPlaying.play(listOf(song), 0)
        until { NowPlaying.state.value?.loading == false }
        // The title and subtitle come from the tag's title and artist, not from the name
        // track01.mp3.
        assertEquals("Dawn", NowPlaying.state.value!!.title)
        assertEquals("Morning Band", NowPlaying.state.value!!.subtitle)
    }
}
