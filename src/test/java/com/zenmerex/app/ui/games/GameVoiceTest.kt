/*
 * Runs the whole app from MainActivity against a relay shared by the class and starts a chess game
 * bound to a chat. It reaches the game through the Apps tab and «Игры», turns on «Реплики вслух»
 * and plays e2–e4 by taps. SpokenTrack replaces AudioTrack's native write, so the audio the app
 * writes into speech-typed tracks can be counted. The test waits for any such samples, then checks
 * that the text the computer was told to speak equals the assistant's last line in the game.
 */
package com.zenmerex.app.ui.games

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioTrack
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlay
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.ui.shell.Space
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** A game's lines read aloud: with the game's voice switch on (it starts as «Озвучивать реплики ассистентов» is), the
 *  line the assistant says with its move goes to the chat's computer to be spoken, and its sound plays. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [SpokenTrack::class])
class GameVoiceTest {
    /**
     * A class rule, so one relay serves every test in the class; relay.url is used for sign-in.
     */
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    @Test fun assistantsLineIsSpoken() {
        val chat = AppRun.signedInWithChat(relay.url)
        val client = AppRun.app.container.client.value!!
        // Polls until a machine is listed and games have loaded, and returns the machine id.
        val machine = AppRun.until { client.machines.value.keys.firstOrNull()?.takeIf { client.games.loaded.value } }
        runBlocking { GamePlay.begin(client, GameKind.Chess, GamePlayer.assistant("$machine/bot", "Бот"), Side.White, chat) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The phone's sound up: the test host starts the activity's media volume at 0, and a silent phone speaks no line.
            it.onActivity { a -> a.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0) }
            // Requires both the label substring and the Tab role, so only the navigation tab
            // matches.
            compose.tap(hasContentDescription(Space.Apps.label, substring = true) and
                SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab), scroll = false)
            compose.tap(hasContentDescription("Игры"), scroll = false)
            compose.tap(hasText("Ваш ход"), scroll = false)
            compose.tap(hasContentDescription("Реплики вслух"), scroll = false)
            // The same e2-then-e4 taps as in the other board tests: the centre of the fifth
            // column, on the seventh and then the fifth row from the top.
            for (row in listOf(6.5f, 4.5f)) compose.onNode(hasContentDescription("Ваш ход")).performTouchInput { click(Offset(width * 4.5f / 8, height * row / 8)) }
            // Allows up to 45 seconds for the assistant's answer and the speech audio to arrive.
            compose.waitUntil(45_000) { SpokenTrack.samples > 0 }
            // single() holds because only the game begun above exists; says.last() is its latest
            // line.
            val line = client.games.items.value.values.single().item.says.last().text
            val standIn = RelayStandIn.current!!
            // Looks up the account's record by the client's token and takes its first element. It
            // then reads what the computer was told on the zenmerex.tts channel, and the speak
            // text must equal the line.
            assertEquals(line, standIn.computer.told(standIn.store.byToken(client.creds.token)!!.first, "zenmerex.tts")["speak"]["text"].str)
        }
    }
}

/** Counts the samples the app writes into a speech AudioTrack, and plays them at once. */
@Implements(AudioTrack::class)
class SpokenTrack : ShadowAudioTrack() {
    /**
     * The AudioTrack this shadow stands for, used to read its audio attributes.
     */
    @RealObject private lateinit var track: AudioTrack
    private var frames = 0

    /**
     * Counts every write in frames, but adds to samples only for tracks whose content type is
     * speech; it returns size so the caller sees the whole buffer as written.
     */
    @Implementation protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        frames += size
        if (track.audioAttributes.contentType == AudioAttributes.CONTENT_TYPE_SPEECH) samples += size
        return size
    }

    /**
     * Reports the playback head at everything written, so audio counts as played the moment it is
     * written.
     */
    @Implementation override fun getPlaybackHeadPosition() = frames

    /**
     * Shared across instances and volatile, because audio threads write it while the test thread
     * reads it in waitUntil.
     */
    companion object { @Volatile var samples = 0 }
}
