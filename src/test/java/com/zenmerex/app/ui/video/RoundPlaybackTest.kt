package com.zenmerex.app.ui.video

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.ui.media.chatWithFile
import com.zenmerex.app.ui.shell.ShellCommand
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Videos in a chat opened from the app's start: a round tapped in its bubble plays with sound on the app's player and,
 *  with the chat left, floats as the mini circle; another video opens in the full viewer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RoundPlaybackTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()
    @get:Rule val rules = AppRun.withStartup(compose)
    @get:Rule val tmp = TemporaryFolder()

    @After fun close() {
        NowPlaying.close()
        System.clearProperty("relay.standin.folder")
    }

    private fun clicks(label: String) = compose.onAllNodes(SemanticsMatcher("click \"$label\"") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label })

    @Test fun roundPlaysInItsBubbleThenFloats() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(6_000, 0) }
        val open = chatWithFile(relay.url, tmp.newFolder("home"), "video_note_1.mp4", "video/mp4")
        ActivityScenario.launch<MainActivity>(open).use {
            compose.waitUntil(20_000) { clicks("Смотреть со звуком").fetchSemanticsNodes().isNotEmpty() }
            clicks("Смотреть со звуком").onFirst().performClick()
            compose.waitUntil(20_000) { NowPlaying.state.value?.playing == true }
            compose.waitUntil(20_000) { RoundPlayback.bubbles.value == 1 }
            compose.onNodeWithContentDescription("Закрыть видеосообщение").assertDoesNotExist()

            // The chat is left: the same playback floats in the mini circle, whose cross closes it.
            MainActivity.inbox.commands.tryEmit(ShellCommand.Back)
            compose.waitUntil(20_000) { clicks("Закрыть видеосообщение").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(0, RoundPlayback.bubbles.value)
            assertEquals(true, NowPlaying.state.value?.playing)
            clicks("Закрыть видеосообщение").onFirst().performClick()
            compose.waitUntil(20_000) { NowPlaying.state.value == null }
        }
    }

    /** A video in the chat opens in the full viewer over it, plays there, pauses on a tap, and «Закрыть» closes the viewer. */
    @Test fun videoOpensInTheViewer() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(6_000, 0) }
        val open = chatWithFile(relay.url, tmp.newFolder("home"), "clip.mp4", "video/mp4")
        ActivityScenario.launch<MainActivity>(open).use {
            compose.waitUntil(20_000) { clicks("Смотреть").fetchSemanticsNodes().isNotEmpty() }
            clicks("Смотреть").onFirst().performClick()
            compose.waitUntil(20_000) { clicks("Пауза").fetchSemanticsNodes().isNotEmpty() }
            clicks("Пауза").onFirst().performClick()
            compose.waitUntil(20_000) { clicks("Пауза").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithContentDescription("Закрыть").performClick()
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Закрыть")).fetchSemanticsNodes().isEmpty() }
        }
    }
}
