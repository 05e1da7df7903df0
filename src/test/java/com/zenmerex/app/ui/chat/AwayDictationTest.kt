/*
 * Sets up a chat registry with one chat for session s1, then composes that chat's dictation row
 * next to the talk layer, with a Compose state flag deciding whether the row is shown. The test
 * steps through a fixed order: start dictation, wait for Recording, confirm no bubble, hide the
 * row, wait for the bubble, cancel, and wait for the bubble to go. The registry's work runs in a
 * coroutine scope that is cancelled after the test.
 */
package com.zenmerex.app.ui.chat

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.AndroidPrefStore
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.AppRun
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Dictation away from its chat: while the chat's dictation bar is on screen no bubble floats; once the user leaves
 * the chat mid-recording, the talk layer shows the recording bubble, and it goes when the recording is cancelled.
 */
@RunWith(RobolectricTestRunner::class)
class AwayDictationTest {
    @get:Rule val compose = createComposeRule()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings; stop() cancels
     * the whole scope so no work outlives the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After fun stop() = scope.cancel()

    @Test fun leftChatRecordingFloatsUntilCancelled() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric grants RECORD_AUDIO to the app here, so recording can start without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The take records the phone's microphone until it is cancelled.
        AppRun.quietMic()
        val prefs = AppPrefs(AndroidPrefStore(app.getSharedPreferences("away-dictation", Context.MODE_PRIVATE)))
        val client = HappierClient(Credentials("https://demo.invalid", "t", ByteArray(32), "secret")).apply { seedPreview(emptyList()) }
        val registry = ChatRegistry(ChatEnv(app), prefs, client, scope)
        val chat = registry.forSession("s1")
        // Compose state: setting it to false recomposes the content without DictationRow, which is
        // how the test leaves the chat while the recording goes on.
        var inChat by mutableStateOf(true)
        compose.setContent {
            CompositionLocalProvider(LocalChatRegistry provides registry) {
                // The row's trailing callback is empty, so nothing happens when it is invoked.
                if (inChat) DictationRow(chat.dictator, chat.dictation.value) {}
                TalkLayer(client, prefs, null)
            }
        }
        chat.startDictation()
        // Recording begins asynchronously, so the test polls the chat's state for up to 10 s
        // instead of asserting once.
        compose.waitUntil(10_000) { chat.dictation.value is Dictation.Recording }
        val bubble = hasContentDescription("идёт запись", substring = true)
        // Composition is allowed to settle before the bubble's absence is checked; without this,
        // the check could pass only because the layer had not yet recomposed.
        compose.waitForIdle()
        check(compose.onAllNodes(bubble).fetchSemanticsNodes().isEmpty()) { "a bubble while the chat shows its dictation" }

        inChat = false
        compose.waitUntil(10_000) { compose.onAllNodes(bubble).fetchSemanticsNodes().isNotEmpty() }
        chat.dictator.cancelDictation()
        // The recording is cancelled through the dictator, and the bubble must leave the semantics
        // tree within 10 s.
        compose.waitUntil(10_000) { compose.onAllNodes(bubble).fetchSemanticsNodes().isEmpty() }
    }
}
