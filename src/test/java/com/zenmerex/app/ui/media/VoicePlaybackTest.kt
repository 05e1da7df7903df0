/*
 * Drives the app from launch to a voice message in a chat. `chatWithFile` writes an audio file
 * into a folder, names that folder through a system property, and posts an encrypted chat message
 * that attaches the file. It then returns the intent that opens that chat. The playback test plays
 * the message through `NowPlaying`, steps the speed, and builds a `PlaybackService` by hand to
 * read its foreground notification. It sends the notification's pause intent back into that
 * service, then closes the player strip until the service stops itself. The transcription test
 * taps the transcribe action and waits for the computer's answer in the row.
 */
package com.zenmerex.app.ui.media

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlaybackService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** A voice message in a chat opened from the app's start plays on the app's player: speed, the shell's player strip,
 *  and the playback notification that controls it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VoicePlaybackTest {
    /**
     * A class rule, so one relay serves both tests, and each test signs in against its url.
     */
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()
    /**
     * The compose rule is the empty kind because `ActivityScenario` launches the activity;
     * `AppRun.withStartup` wraps it.
     */
    @get:Rule val rules = AppRun.withStartup(compose)
    @get:Rule val tmp = TemporaryFolder()

    /**
     * `NowPlaying` keeps its state between tests, so closing it and clearing the folder property
     * keeps one test's player or folder out of the next.
     */
    @After fun close() {
        NowPlaying.close()
        System.clearProperty("relay.standin.folder")
    }

    /**
     * Finds nodes by the label of their click action, not by their shown text, so a control is
     * found by a label such as "Слушать" whatever it draws.
     */
    private fun clicks(label: String) = compose.onAllNodes(SemanticsMatcher("click \"$label\"") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label })

    @Test fun voiceMessagePlaysWithSpeedStripAndNotification() {
        val app = AppRun.app
        // Every media source the shadow player opens reports a 4,000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4_000, 0) }
        val open = chatWithFile(relay.url, tmp.newFolder("home"), "voice-1.wav", "audio/wav")
        ActivityScenario.launch<MainActivity>(open).use {
            compose.waitUntil(20_000) { clicks("Слушать").fetchSemanticsNodes().isNotEmpty() }
            clicks("Слушать").onFirst().performClick()
            compose.waitUntil(20_000) { NowPlaying.state.value?.playing == true }
            compose.onNodeWithContentDescription("Плеер").assertExists()

            // The speed chip steps the speed up.
            compose.onAllNodes(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.Text, listOf(androidx.compose.ui.text.AnnotatedString("1×"))), useUnmergedTree = true).onFirst().performClick()
            // A single tap on the "1×" chip must bring the speed to 1.25.
            compose.waitUntil(20_000) { NowPlaying.state.value?.speed == 1.25f }

            // Playing starts the playback service; its notification pauses the message.
            assertTrue(shadowOf(app).allStartedServices.any { it.component?.className == PlaybackService::class.java.name })
            // This builds a second service instance and runs its start command with start id 1.
            // The started-service check above only records the start request, so the notification
            // has to be read from this instance.
            val controller = Robolectric.buildService(PlaybackService::class.java).create().startCommand(0, 1)
            // Runs work posted to the main looper, such as the notification being shown.
            shadowOf(Looper.getMainLooper()).idle()
            val shown = shadowOf(controller.get()).lastForegroundNotification
            assertEquals("voice-1.wav", shown.extras.getCharSequence("android.title").toString())
            val pause = shown.actions.single { it.title == "Пауза" }
            // The pause action's saved intent goes back into the same service as start id 2.
            controller.withIntent(shadowOf(pause.actionIntent).savedIntent).startCommand(0, 2)
            compose.waitUntil(20_000) { NowPlaying.state.value?.playing == false }
            // Once playback pauses, the listen action shows again.
            compose.waitUntil(20_000) { clicks("Слушать").fetchSemanticsNodes().isNotEmpty() }

            // Closing the strip ends playback, and the service leaves.
            compose.onNodeWithContentDescription("Закрыть плеер").performClick()
            compose.waitUntil(20_000) { NowPlaying.state.value == null }
            shadowOf(Looper.getMainLooper()).idle()
            // Closing the strip must make the service stop itself, not merely drop the player
            // state.
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        }
    }

    /** A voice message's «Расшифровать» (the shell's transcriber) asks the chat's computer, which has no speech
     *  recognition, and the row says so. */
    @Test fun voiceMessageTranscribedOnTheComputer() {
        // No media info provider is set here, because this test only transcribes and never plays.
        ActivityScenario.launch<MainActivity>(chatWithFile(relay.url, tmp.newFolder("home"), "voice-2.wav", "audio/wav")).use {
            compose.waitUntil(20_000) { clicks("Расшифровать").fetchSemanticsNodes().isNotEmpty() }
            clicks("Расшифровать").onFirst().performClick()
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("не распознаёт речь", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}

/** Signs in with the computer's chat and writes into it, as from another device, a message with the file [name] of the
 *  computer's folder [home]; gives the intent that opens the chat. */
internal fun chatWithFile(relay: String, home: File, name: String, mime: String): Intent {
    // A 4,000-byte file, so `sizeBytes` in the metadata below reports 4000.
    val file = File(home, name).apply { writeBytes(ByteArray(4_000)) }
    // `close()` clears this property after each test.
    System.setProperty("relay.standin.folder", home.path)
    val sid = AppRun.signedInWithChat(relay)
    // Sign-in must have set the client, or `!!` throws here.
    val client = AppRun.app.container.client.value!!
    // The attachment metadata sits under "happier" with kind "attachments.v1" and one entry
    // holding the file's name, path, type and size.
    val meta = jsonOf("happier" to jsonOf("kind" to "attachments.v1", "payload" to jsonOf("attachments" to listOf(
        jsonOf("name" to name, "path" to file.path, "mimeType" to mime, "sizeBytes" to file.length())))))
    val row = jsonOf("role" to "user", "content" to jsonOf("type" to "text", "text" to "смотри"), "meta" to meta)
    // The row is encrypted with the chat's own cipher and posted straight to the relay's message
    // endpoint, so it arrives as if written on another device. The file name doubles as `localId`.
    runBlocking { Http.request("POST", "$relay/v1/sessions/$sid/messages", client.creds.token,
        jsonOf("content" to jsonOf("t" to "encrypted", "c" to client.sessions.value[sid]!!.cipher!!.encrypt(row)), "localId" to name)) }
    return Intent(AppRun.app, MainActivity::class.java).setAction("com.zenmerex.app.OPEN_SESSION").putExtra("sessionId", sid)
}
