/*
 * Checks a chat's voice settings against a seeded client whose one machine, m1 with host Стол,
 * answers TTS calls from a table. It also checks the model panel's two-step removal. controller()
 * builds a ChatController for chat s1 over that client and logs every machine call with its
 * parameters. sent() reads back the latest call of a method, so each step can check both what the
 * controller returned and what it asked the machine. The panel test renders ModelSettings alone
 * and collects removals through its last callback.
 */
package com.zenmerex.app.ui.chat

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.AndroidPrefStore
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.AndroidAudioRecorder
import com.zenmerex.app.core.voice.MachineModels
import com.zenmerex.app.core.voice.MachineTts
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The voice of a chat's spoken replies: its computer, model and voices, and the speech model panel. */
@RunWith(RobolectricTestRunner::class)
class VoiceSettingsTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createComposeRule()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Method and parameters of each machine call, appended from the Default-dispatcher scope, so
     * reads and writes both lock the list.
     */
    private val calls = mutableListOf<Pair<String, JsonElement>>()

    @After fun stop() = scope.cancel()

    /**
     * A ready status for model kokoro that lists the given voices; only the voice with id default
     * is marked builtin.
     */
    private fun status(vararg voices: Pair<String, String>) = jsonOf("state" to "ready", "model" to "kokoro",
        "voices" to voices.map { (id, name) -> jsonOf("id" to id, "name" to name, "builtin" to (id == "default")) })

    private fun controller(): ChatController {
        val client = HappierClient(Credentials("https://demo.invalid", "t", ByteArray(32), "secret"))
        client.seedPreview(emptyList(), listOf(MachineInfo("m1", true, 0, jsonOf("host" to "Стол"), null, null, false)))
        client.seedPreviewMachineCalls { _, method, p ->
            synchronized(calls) { calls += method to p }
            // voices.add returns a voice with id v7 that carries the name it was sent. Removal
            // returns only the default voice, and any other call gets both voices.
            when (method) {
                "zenmerex.tts.voices.add" -> jsonOf("voice" to jsonOf("id" to "v7", "name" to p["name"].str))
                "zenmerex.tts.voices.remove" -> status("default" to "Обычный")
                else -> status("default" to "Обычный", "v7" to "Мама")
            }
        }
        val app = ApplicationProvider.getApplicationContext<Context>()
        val prefs = AppPrefs(AndroidPrefStore(app.getSharedPreferences("voice-settings", Context.MODE_PRIVATE)))
        return ChatController(ChatEnv(File(tmp.root, "spool"), { AndroidAudioRecorder(app) }, { null }), prefs, client, "s1", scope)
    }

    /**
     * Parameters of the latest call to method; throws if that method was never called.
     */
    private fun sent(method: String) = synchronized(calls) { calls.last { it.first == method }.second }

    /** The voice runs on the chat's computer; a model is picked there, a voice added from a file becomes the chat's and removing it goes back to the default. */
    @Test fun voiceOfTheChat() = runBlocking {
        val chat = controller()
        val route = chat.voiceStatus()
        assertEquals("Стол", route.machine)
        assertEquals(listOf("Обычный", "Мама"), route.status!!.voices.map { it.name })

        // Picking a model passes piper to model.set and reports the state from the reply, which is
        // Ready here.
        assertEquals(MachineTts.State.Ready, chat.setVoiceModel("piper").state)
        assertEquals("piper", sent("zenmerex.tts.model.set")["model"].str)

        // Only the last extension is dropped: Мама.записи.wav is sent as Мама.записи, and the
        // returned id v7 becomes the chat's voice.
        assertEquals("v7", chat.addVoiceFile("Мама.записи.wav", byteArrayOf(1, 2, 3)))
        assertEquals("Мама.записи", sent("zenmerex.tts.voices.add")["name"].str)
        assertEquals("v7", chat.ttsVoice())

        // Removing the chat's voice yields default, and the request names the removed voice's id.
        assertEquals("default", chat.deleteVoice(MachineTts.Voice("v7", "Мама", builtin = false)))
        assertEquals("v7", sent("zenmerex.tts.voices.remove")["voice"].str)
    }

    /** The speech model panel: a model other than the first is removed from the computer only after the question is confirmed. */
    @Test fun modelIsRemovedAfterConfirming() {
        val removed = mutableListOf<String>()
        val models = listOf(
            MachineModels.Model("kokoro", "tts", "Kokoro", "лёгкая", MachineModels.State.Ready),
            MachineModels.Model("piper", "tts", "Piper", "быстрая", MachineModels.State.Ready),
        )
        compose.setContent {
            ModelSettings("Модель голоса", models, "piper", null, true, {}, { _, _ -> }, {}, { removed += it })
        }
        // The first tap only asks; removed must stay empty until the confirmation is tapped.
        compose.onNodeWithText("Удалить «Piper» с компьютера").performClick()
        assertEquals(emptyList<String>(), removed)
        compose.onNodeWithText("Удалить модель?").performClick()
        assertEquals(listOf("piper"), removed)
    }
}
