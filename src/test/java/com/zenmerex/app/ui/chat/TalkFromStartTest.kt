package com.zenmerex.app.ui.chat

import android.Manifest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.PresenceCall
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.ui.assistants.AssistantOverlay
import com.zenmerex.stubs.relay.RelayStandIn
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * A talk from the app's start: the shell hosts the talk layer, an assistant's call shows over it, and answering takes
 * the talk to the chat's computer, which opens it; it has no speech engine, so of a phrase said into the phone it tells
 * that it cannot make out the words; ending the talk ends it on the computer.
 */
@RunWith(RobolectricTestRunner::class)
class TalkFromStartTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    @After fun noCall() = LiveTalks.later()

    @Test fun callOverTheShellTalksWithTheChatsComputer() {
        val app = AppRun.app
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The phone's microphone, in real time: a second of a 150 Hz voice, then quiet.
        var fed = 0
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(size / 16L)
                for (i in 0 until size) data[offset + i] = if (fed + i < 16_000) (6000 * sin(2 * PI * 150 * (fed + i) / 16_000)).toInt().toShort() else 0
                return size.also { fed += it }
            }
        } }
        val creds = AppRun.signedIn(relay.url)
        runBlocking { AuthService.approveLink(creds, AuthService.parseLink(RelayStandIn.computerLink())!!) }
        ActivityScenario.launch(MainActivity::class.java).use {
            val client = app.container.client.value!!
            compose.waitUntil(20_000) { client.sessions.value.isNotEmpty() }
            val sid = client.sessions.value.keys.single()
            assertTrue(LiveTalks.ring(PresenceCall(sid, "ты просил напомнить", System.currentTimeMillis()), app.container.prefs))
            compose.waitForText("Ответить")
            compose.onNodeWithText("Ответить", useUnmergedTree = true).performClick()

            val talks = AssistantOverlay.registry.value!!.talks
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Фраза 1 (", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            // The talk belongs to the shell, the host that talks started outside a chat land on.
            assertTrue(talks.current.value!!.host === talks.defaultHost)
            compose.tap(hasContentDescription("Закончить разговор"), scroll = false)
            compose.waitUntil(10_000) { talks.current.value == null }
            val standIn = RelayStandIn.current!!
            compose.waitUntil(10_000) { standIn.computer.told(standIn.store.byToken(creds.token)!!.first, "zenmerex.talk").isEmpty() }
        }
    }
}
