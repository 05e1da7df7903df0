/*
 * Runs the whole app from MainActivity against a relay shared by the class, and checks the games
 * hub that it reaches through the Apps tab and «Игры». Games are created through GamePlay on the
 * signed-in client before the activity launches, so the hub starts with them in place. One test
 * resigns a game and checks the score and history. The other plays e2–e4 on the board and waits
 * for the assistant's answer on screen and for move sounds, which HeardTrack counts as 16-bit
 * samples.
 */
package com.zenmerex.app.ui.games

import android.media.AudioTrack
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlay
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.GameSounds
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.ui.shell.Space
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** The games hub as the app's start reaches it (Apps → «Игры»): a game resigned against an assistant shows in the score and among the past games. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GamesHubTest {
    /**
     * One relay serves every test in the class; relay.url is used for sign-in.
     */
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    @Test fun pastGameAndScoreAreShown() {
        AppRun.signedInWithChat(relay.url)
        val client = AppRun.app.container.client.value!!
        // Polls until a machine is listed and the games store has loaded, and returns that
        // machine's id.
        val machine = AppRun.until { client.machines.value.keys.firstOrNull()?.takeIf { client.games.loaded.value } }
        runBlocking {
            val id = GamePlay.begin(client, GameKind.Chess, GamePlayer.assistant("$machine/bot", "Бот"), Side.White)
            // White resigns at the current time, so the hub loads a game that has already ended.
            GamePlay.change(client, id) { it.resign(Side.White, System.currentTimeMillis()) }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap(hasContentDescription(Space.Apps.label, substring = true) and
                SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab), scroll = false)
            compose.tap(hasContentDescription("Игры"), scroll = false)
            // «Прошлые» appears once the ended game has reached the hub.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Прошлые")).fetchSemanticsNodes().isNotEmpty() }
            // «Все · 1» means exactly one game is counted.
            compose.onNode(hasText("Все · 1")).assertExists()
            compose.onNode(hasText("Счёт")).assertExists()
        }
    }

    /** A move tapped on the board of the game opened from the hub's «Ваш ход» knocks: the move's sound goes to an AudioTrack;
     *  the assistant's answer comes to the board with its line (the computer says its move), shown over the board. */
    @Test @Config(shadows = [HeardTrack::class]) fun moveIsHeard() {
        AppRun.signedInWithChat(relay.url)
        val client = AppRun.app.container.client.value!!
        val machine = AppRun.until { client.machines.value.keys.firstOrNull()?.takeIf { client.games.loaded.value } }
        // This game is begun without a chat, unlike the one in GameVoiceTest.
        runBlocking { GamePlay.begin(client, GameKind.Chess, GamePlayer.assistant("$machine/bot", "Бот"), Side.White) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap(hasContentDescription(Space.Apps.label, substring = true) and
                SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab), scroll = false)
            compose.tap(hasContentDescription("Игры"), scroll = false)
            // The text «Ваш ход» opens the game, and the same words then serve as the board's
            // content description.
            compose.tap(hasText("Ваш ход"), scroll = false)
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Ваш ход")).fetchSemanticsNodes().isNotEmpty() }
            // e2, then e4, on the board drawn from White's side.
            for (row in listOf(6.5f, 4.5f)) compose.onNode(hasContentDescription("Ваш ход")).performTouchInput { click(Offset(width * 4.5f / 8, height * row / 8)) }
            compose.waitUntil(30_000) {
                // played[1] is the move after White's e2–e4, that is, the assistant's answer, and
                // its text must be shown on screen.
                client.games.items.value.values.single().item.replay().played.getOrNull(1)?.text
                    ?.let { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } == true
            }
            // The number of samples in one move sound.
            val knock = GameSounds.pcm(GameSounds.Kind.Move).size
            // The total must be a positive multiple of one knock. With a knock of 4410 samples,
            // 4410 or 8820 pass and 5000 does not, so only whole move sounds count.
            compose.waitUntil(20_000) { HeardTrack.shorts > 0 && HeardTrack.shorts % knock == 0 }
        }
    }
}

/** Counts what the app writes into an AudioTrack as 16-bit samples. */
@Implements(AudioTrack::class)
class HeardTrack : ShadowAudioTrack() {
    /**
     * Adds each write's length to shorts and reports the whole buffer as written.
     */
    @Implementation protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        shorts += size
        return size
    }

    /**
     * Shared across instances and volatile, because audio threads write it while the test thread
     * polls it.
     */
    companion object { @Volatile var shorts = 0 }
}
