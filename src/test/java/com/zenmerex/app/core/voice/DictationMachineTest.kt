/*
 * Builds a HappierClient from preview data with one machine and scripted machine calls. These
 * answer "zenmerex.stt.transcribe" with padded text and everything else with state ready. A
 * ChatController on that client dictates a WAV file through its dictator, and the test waits until
 * the chat's draft holds the recognised phrase.
 */
package com.zenmerex.app.core.voice

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.AndroidPrefStore
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.AppRun
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.ChatEnv
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Dictation in a chat through the user's computer: the app picks the computer that can recognise, and its text lands in the chat's draft. */
@RunWith(RobolectricTestRunner::class)
class DictationMachineTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * SupervisorJob keeps one failing child from cancelling the rest; the scope is cancelled after
     * the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After fun stop() = scope.cancel()

    @Test fun recordingIsRecognisedOnTheComputer() {
        val client = HappierClient(Credentials("https://demo.invalid", "t", ByteArray(32), "secret")).apply {
            seedPreview(emptyList(), listOf(MachineInfo("m1", true, 0, jsonOf("host" to "Стол"), null, null, false)))
            // The handler ignores the machine and params and branches only on the method name.
            seedPreviewMachineCalls { _, method, _ ->
                if (method == "zenmerex.stt.transcribe") jsonOf("ok" to true, "text" to " Купить хлеба ") else jsonOf("state" to "ready")
            }
        }
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Preferences live in their own SharedPreferences file, "dictation".
        val prefs = AppPrefs(AndroidPrefStore(app.getSharedPreferences("dictation", Context.MODE_PRIVATE)))
        val chat = ChatController(ChatEnv(File(tmp.root, "spool"), { AndroidAudioRecorder(app) }, { null }), prefs, client, "s1", scope)
        // A preview client has no live link; here it counts as up, as a signed-in one's would.
        chat.dictator.linkUp = { true }
        chat.dictator.dictateFile(tmp.newFile("take.wav").apply { writeBytes(PcmWav.header(32_000) + ByteArray(32_000)) })
        // The block yields null until the draft contains the phrase, so surrounding spaces in the
        // reply don't matter here.
        AppRun.until { chat.draft.value.text.takeIf { "Купить хлеба" in it } }
    }
}
