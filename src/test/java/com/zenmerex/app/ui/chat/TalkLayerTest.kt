/*
 * Runs the talk layer against a client whose machine calls have fixed answers, from a ringing call
 * until the talk is ended. LiveTalks.ring puts the call up. Tapping Ответить makes the registry's
 * talks hold a live talk tied to the given host, clears the incoming call and starts a
 * TalkService. The talk's events are polled from the computer: the first poll returns one
 * exchange, and later polls return nothing after a short pause. Expanding the talk shows the
 * exchange; collapsing and then ending it clears the current talk and sends talk.end.
 */
package com.zenmerex.app.ui.chat

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.AndroidPrefStore
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.AppRun
import com.zenmerex.app.core.assistants.PresenceCall
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.TalkService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A live voice talk from the talk layer: an assistant's call rings, answering it starts the talk on the
 * computer (held by TalkService), the expanded talk shows the phrases, and ending it ends the talk there.
 */
@RunWith(RobolectricTestRunner::class)
class TalkLayerTest {
    @get:Rule val compose = createComposeRule()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Method names of every machine call, in order. They are written from the IO scope and read
     * from the test thread, so both sides lock the list.
     */
    private val calls = mutableListOf<String>()

    @After fun stop() { LiveTalks.later(); scope.cancel() }

    /**
     * Copies under the lock so a check never reads the list while a call is being added.
     */
    private fun called() = synchronized(calls) { calls.toList() }

    @Test fun callAnsweredShownAndEnded() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The answered talk hears the phone's microphone until it ends.
        AppRun.quietMic()
        val prefs = AppPrefs(AndroidPrefStore(app.getSharedPreferences("talk-layer", Context.MODE_PRIVATE)))
        // Counts talk.events polls. Only poll 0 gets the two events, with next set to 2; every
        // later poll sleeps 200 ms and returns none, so the exchange is not repeated and the
        // polling does not spin.
        var polled = 0
        val client = HappierClient(Credentials("https://demo.invalid", "t", ByteArray(32), "secret")).apply {
            seedPreview(
                listOf(SessionInfo("s1", 1, true, 0, 0, 0, null, false, jsonOf("machineId" to "m1", "name" to "Ассистент"),
                    0, null, 0, null, "plain", 0, null, null, null, 0, null)),
                listOf(MachineInfo("m1", true, 0, jsonOf("host" to "Стол"), null, null, false)),
            )
            seedPreviewMachineCalls { _, method, _ ->
                synchronized(calls) { calls += method }
                when (method) {
                    "zenmerex.tts.status" -> jsonOf("state" to "ready")
                    "zenmerex.talk.start" -> jsonOf("ok" to true, "talkId" to "t1", "phrases" to true)
                    "zenmerex.talk.events" -> if (polled++ == 0) jsonOf("ok" to true, "next" to 2, "events" to listOf(
                        jsonOf("i" to 0, "t" to "user", "text" to "Какая погода?"),
                        jsonOf("i" to 1, "t" to "answer", "key" to "k1", "text" to "Солнечно."),
                    )) else { delay(200); jsonOf("ok" to true, "next" to 2, "events" to emptyList<Any>()) }
                    else -> jsonOf("ok" to true)
                }
            }
        }
        val registry = ChatRegistry(ChatEnv(app), prefs, client, scope)
        // A bare object used only for identity: the live talk must name this exact instance as its
        // host.
        val host = Any()
        compose.setContent {
            CompositionLocalProvider(LocalChatRegistry provides registry) { TalkLayer(client, prefs, host) }
        }

        assertTrue(LiveTalks.ring(PresenceCall("s1", "ты просил напомнить", System.currentTimeMillis()), prefs))
        compose.onNodeWithText("Ответить").performClick()
        // Answering starts the talk asynchronously, so the test waits for the registry to hold it
        // before reading it.
        compose.waitUntil(10_000) { registry.talks.current.value != null }
        val live = registry.talks.current.value!!
        assertTrue(live.host === host)
        assertNull(LiveTalks.incoming.value)
        // The keeper holds the talk behind the app with the talk's foreground service.
        assertEquals(TalkService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        // The corner bubble opens the talk's page with what was said on both sides.
        live.expanded.value = true
        // Waits for the answer text because events arrive through polling. The user's phrase came
        // in the same poll, so it only needs to exist.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Солнечно.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Какая погода?").assertExists()

        // Back to the corner bubble, which ends the talk.
        compose.onNodeWithContentDescription("К списку").performClick()
        compose.waitUntil(10_000) { !live.expanded.value }
        compose.onNodeWithContentDescription("Закончить разговор").performClick()
        // Both must hold: the talk is gone on the phone and talk.end reached the computer.
        compose.waitUntil(10_000) { registry.talks.current.value == null && "zenmerex.talk.end" in called() }
    }
}
