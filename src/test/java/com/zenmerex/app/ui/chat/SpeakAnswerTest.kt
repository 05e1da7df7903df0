/*
 * Drives one read-aloud request end to end without a real computer or speaker. The client is
 * seeded with one chat on machine m1 and answers machine calls from a fixed table. A fake
 * AudioPlayer counts the samples it is handed, and the host hook records that it was asked to
 * quiet playback. speakAction is built for an agent answer and run at once. The test then checks
 * that the host was quieted, waits for two plays, and reads back the speak request to find the
 * answer's text and the chat's stored voice.
 */
package com.zenmerex.app.ui.chat

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.AndroidPrefStore
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.ChatKind
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.MessageFileContext
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.AndroidAudioRecorder
import com.zenmerex.app.core.voice.AudioPlayer
import com.zenmerex.app.core.voice.Speaker
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Read aloud from an answer's row: the host quiets what plays, and the chat's computer speaks the answer in the chat's voice. */
@RunWith(RobolectricTestRunner::class)
class SpeakAnswerTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Playback and machine calls run on this IO scope, off the test thread, so the shared lists
     * below are only touched under their own locks; the scope is cancelled after the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val calls = mutableListOf<Pair<String, JsonElement>>()
    private val played = mutableListOf<Int>()

    @After fun stop() = scope.cancel()

    @Test fun answerIsReadInTheChatsVoice() = runBlocking {
        val creds = Credentials("https://demo.invalid", "t", ByteArray(32), "secret")
        val client = HappierClient(creds).apply {
            seedPreview(
                listOf(SessionInfo("s1", 1, true, 0, 0, 0, null, false, jsonOf("machineId" to "m1"), 0, null, 0, null,
                    "plain", 0, null, null, null, 0, null)),
                listOf(MachineInfo("m1", true, 0, jsonOf("host" to "Стол"), null, null, false)),
            )
            // Records every machine call under a lock and answers by method: speak hands back a
            // job id, and read returns one finished job holding a single 4800-byte chunk at 24
            // kHz, which as 16-bit samples is the 2400 checked at the end (a tenth of a second).
            // Any other method reports the engine ready.
            seedPreviewMachineCalls { _, method, p ->
                synchronized(calls) { calls += method to p }
                when (method) {
                    "zenmerex.tts.speak" -> jsonOf("jobId" to "j1")
                    "zenmerex.tts.read" -> jsonOf("chunks" to listOf(jsonOf("pcm" to B64.enc(ByteArray(4800)), "rate" to 24_000)), "done" to true)
                    else -> jsonOf("state" to "ready")
                }
            }
        }
        val app = ApplicationProvider.getApplicationContext<Context>()
        val prefs = AppPrefs(AndroidPrefStore(app.getSharedPreferences("speak-answer", Context.MODE_PRIVATE)))
        // The chat's chosen voice; the speak request must carry v7, not a default.
        prefs.setTtsVoice("s1", "v7")
        val player = object : AudioPlayer {
            override fun play(pcm: ShortArray, rate: Int) { synchronized(played) { played += pcm.size } }
            override fun drain() {}
            override fun stop() {}
        }
        val env = ChatEnv(File(tmp.root, "spool"), { AndroidAudioRecorder(app) }, { null }, speaker = Speaker({ player }, scope))
        val controller = ChatController(env, prefs, client, "s1", scope)
        var quieted = false
        val host = ChatScreenHost(onScreen = { true }, historyReady = { _, _, _ -> true }, onRead = { _, _ -> },
            beforeSpeak = { quieted = true })
        val answer = ChatItem.AgentText("k1", "Солнечно.", streaming = false)
        val contents = SessionMessageContents.agent(ChatRef(AccountRef.fromCredentials(creds), ChatKind.Work, "s1"),
            MessageFileContext("m1", null, null), listOf(answer))

        // speakAction only builds the action and the trailing call runs it. quieted is checked
        // straight after with no waiting, so beforeSpeak must have run before that call returned.
        speakAction(answer, null, host, controller, contents, client)()
        assertTrue(quieted)
        // Polls every 20 ms, for up to 10 s, until at least two plays have arrived.
        withTimeout(10_000) { while (synchronized(played) { played.size } < 2) delay(20) }
        val asked = synchronized(calls) { calls.first { it.first == "zenmerex.tts.speak" }.second }
        assertEquals("Солнечно." to "v7", asked["text"].str to asked["voice"].str)
        // The silent lead, then the computer's piece as it came.
        assertEquals(2400, synchronized(played) { played.last() })
    }
}
