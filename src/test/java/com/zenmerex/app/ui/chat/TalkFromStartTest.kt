package com.zenmerex.app.ui.chat

import android.Manifest
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.PresenceCall
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.ui.assistants.AssistantOverlay
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A talk from the app's start: the shell hosts the talk layer, an assistant's call shows over it, and answering takes
 * the talk to the chat's computer; the stand-in computer has no talk engine, which the layer tells, and "Понятно"
 * closes the talk.
 */
@RunWith(RobolectricTestRunner::class)
class TalkFromStartTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    @After fun noCall() = LiveTalks.later()

    @Test fun callOverTheShellGoesToTheChatsComputer() {
        val app = AppRun.app
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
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
            compose.waitUntil(20_000) { talks.current.value?.talk?.phase?.value == MachineTalk.Phase.Unavailable }
            // The talk belongs to the shell, the host that talks started outside a chat land on.
            assertTrue(talks.current.value!!.host === talks.defaultHost)
            compose.waitForText("Понятно")
            compose.onNodeWithText("Понятно", useUnmergedTree = true).performClick()
            compose.waitUntil(10_000) { talks.current.value == null }
        }
    }
}
