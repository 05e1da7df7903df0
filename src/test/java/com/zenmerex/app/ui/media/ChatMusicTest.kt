package com.zenmerex.app.ui.media

import android.os.Looper
import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.ChatKind
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.crypto.AccountKeys
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayFiles
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.core.player.PlayerEngine
import com.zenmerex.app.ui.chat.ChatRelay
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A song tapped in a chat plays with the chat's other music queued behind it, newest first. */
@RunWith(RobolectricTestRunner::class)
class ChatMusicTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Held in a field so `stop` can shut the relay down even when the test fails partway.
     */
    private var relay: ChatRelay? = null

    /** The device's player. */
    private inner class Engine : PlayerEngine {
        /**
         * Every open reports 1,000 ms, matching `durationMs`; `ended` is always false, so no track
         * ever reports finishing.
         */
        override fun open(file: File, kind: PlayKind): Long = 1_000
        override fun play() {}
        override fun pause() {}
        override fun seekTo(ms: Long) {}
        override fun setSpeed(speed: Float) {}
        override fun positionMs(): Long = 0
        override fun durationMs(): Long = 1_000
        override fun ended(): Boolean = false
        override fun release() {}
    }

    /**
     * Clearing the property keeps the folder out of later tests in the same JVM.
     */
    @After fun stop() {
        NowPlaying.close()
        relay?.stop()
        System.clearProperty("relay.standin.folder")
    }

    /**
     * Each round drains the main looper, so work posted to the main thread still runs while the
     * test waits; it fails after 15 s.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun songPlaysWithTheChatsMusicQueued() {
        val home = tmp.newFolder("home")
        // Seeded random bytes give repeatable files of different sizes; the fake engine never
        // decodes them.
        File(home, "dawn.mp3").writeBytes(Random(1).nextBytes(3000))
        File(home, "dusk.mp3").writeBytes(Random(2).nextBytes(2000))
        System.setProperty("relay.standin.folder", home.path)
        val r = ChatRelay(tmp.newFolder()).also { relay = it }
        // Two messages from another device, each with a song from the computer's folder.
        runBlocking {
            val session = Http.request("GET", "${r.base}/v1/sessions", r.creds.token)["sessions"].arr!!.single()
            val cipher = AccountKeys(r.creds.machineKey).cipherFor(session["dataEncryptionKey"].str)!!
            // "dusk.mp3" is posted first and "dawn.mp3" second, so dawn is the newest, and the
            // expected queue is dawn then dusk.
            listOf("dusk.mp3", "dawn.mp3").forEachIndexed { i, name ->
                val file = File(home, name)
                val meta = jsonOf("happier" to jsonOf("kind" to "attachments.v1", "payload" to jsonOf("attachments" to listOf(
                    jsonOf("name" to name, "path" to file.path, "mimeType" to "audio/mpeg", "sizeBytes" to file.length())))))
                val row = jsonOf("role" to "user", "content" to jsonOf("type" to "text", "text" to "песня $i"), "meta" to meta)
                // Each post gets its own localId ("song-0", "song-1").
                Http.request("POST", "${r.base}/v1/sessions/${r.sid}/messages", r.creds.token,
                    jsonOf("content" to jsonOf("t" to "encrypted", "c" to cipher.encrypt(row)), "localId" to "song-$i"))
            }
        }
        installChatMusicSources(r.client)
        NowPlaying.install({ Engine() }, PlayFiles(tmp.newFolder("cache")), null)
        val chat = ChatRef(AccountRef.fromCredentials(r.creds), ChatKind.Work, r.sid)
        runBlocking { r.client.openSession(r.sid, viewing = true) }
        // Waits until the source's snapshot lists both attachments.
        val songs = r.until({ runBlocking { ChatMusicSource(r.client, chat).snapshot() } }) { it.size == 2 }

        // The newest song is tapped alone; the chat's music fills the queue around it.
        val tapped = songs.single { it.name == "dawn.mp3" }
        // Only the tapped song is passed, at index 0; the second queue item has to come from the
        // chat.
        NowPlaying.play(listOf(tapped), 0)
        until { NowPlaying.state.value?.loading == false && NowPlaying.music.value.items.size == 2 }
        assertEquals(listOf("dawn.mp3", "dusk.mp3"), NowPlaying.music.value.items.map { it.name })
        // Dusk follows dawn, so a next track exists.
        assertEquals(true, NowPlaying.state.value!!.hasNext)
    }
}
