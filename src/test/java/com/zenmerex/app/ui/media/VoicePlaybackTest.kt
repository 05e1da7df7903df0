package com.zenmerex.app.ui.media

import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.AppRun
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.core.player.PlaybackService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** A chat's voice message plays on the app's player: speed, the player strip, and the playback notification that controls it. */
@RunWith(RobolectricTestRunner::class)
class VoicePlaybackTest {
    private val compose = createComposeRule()
    @get:Rule val rules = AppRun.withStartup(compose)
    @get:Rule val tmp = TemporaryFolder()

    @After fun close() = NowPlaying.close()

    private fun clicks(label: String) = compose.onAllNodes(SemanticsMatcher("click \"$label\"") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label })

    @Test fun voiceMessagePlaysWithSpeedStripAndNotification() {
        val app = AppRun.app
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4_000, 0) }
        val file = tmp.newFile("voice-1.wav").apply { writeBytes(ByteArray(4_000)) }
        val item = PlayItem("v1", PlayKind.Voice, file.name, durationMs = 4_000, chat = "s1", fetch = { file })
        compose.setContent {
            Column {
                VoiceMessageRow(item, { listOf(item) }, mine = false, ink = Color.Black)
                NowPlayingStrip()
            }
        }
        compose.onNodeWithText("0:04").assertExists()
        clicks("Слушать").onFirst().performClick()
        compose.waitUntil(10_000) { NowPlaying.state.value?.playing == true }
        compose.onNodeWithContentDescription("Плеер").assertExists()

        // The speed chip steps the speed up.
        compose.onAllNodes(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.Text, listOf(androidx.compose.ui.text.AnnotatedString("1×"))), useUnmergedTree = true).onFirst().performClick()
        compose.waitUntil(5_000) { NowPlaying.state.value?.speed == 1.25f }

        // Playing starts the playback service; its notification pauses the message.
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val controller = Robolectric.buildService(PlaybackService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Голосовое", shown.extras.getCharSequence("android.title").toString())
        val pause = shown.actions.single { it.title == "Пауза" }
        controller.withIntent(shadowOf(pause.actionIntent).savedIntent).startCommand(0, 2)
        compose.waitUntil(5_000) { NowPlaying.state.value?.playing == false }
        assertTrue(clicks("Слушать").fetchSemanticsNodes().isNotEmpty())

        // Closing the strip ends playback, and the service leaves.
        compose.onNodeWithContentDescription("Закрыть плеер").performClick()
        compose.waitUntil(5_000) { NowPlaying.state.value == null }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
