package com.zenmerex.app.ui.video

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.zenmerex.app.AppRun
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.ui.files.RoundThumb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/** A chat's round video: tapped in its bubble it plays with sound on the app's player; out of sight it floats as the mini circle. */
@RunWith(RobolectricTestRunner::class)
class RoundPlaybackTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppRun.startup).around(compose)
    @get:Rule val tmp = TemporaryFolder()

    @After fun close() = NowPlaying.close()

    private fun clicks(label: String) = compose.onAllNodes(SemanticsMatcher("click \"$label\"") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label })

    @Test fun roundPlaysInItsBubbleThenFloats() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(6_000, 0) }
        val file = tmp.newFile("round-1.mp4")
        val item = PlayItem("r1", PlayKind.Round, file.name, durationMs = 6_000, chat = "s1", fetch = { file })
        var bubble by mutableStateOf(true)
        compose.setContent {
            Box {
                if (bubble) RoundThumb(null, file, play = item)
                RoundMiniHost()
            }
        }
        clicks("Смотреть со звуком").onFirst().performClick()
        compose.waitUntil(10_000) { NowPlaying.state.value?.playing == true }
        compose.waitUntil(5_000) { RoundPlayback.bubbles.value == 1 }
        compose.onNodeWithContentDescription("Закрыть видеосообщение").assertDoesNotExist()

        // The bubble leaves the screen: the same playback floats in the mini circle, whose tap pauses and whose cross closes it.
        bubble = false
        compose.waitUntil(5_000) { clicks("Закрыть видеосообщение").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, RoundPlayback.bubbles.value)
        clicks("Пауза").onFirst().performClick()
        compose.waitUntil(5_000) { NowPlaying.state.value?.playing == false }
        clicks("Закрыть видеосообщение").onFirst().performClick()
        compose.waitUntil(5_000) { NowPlaying.state.value == null }
    }
}
