/*
 * Tests what LiveTalks does beside a live talk. In the first test, a Talk on a ChatRelay is
 * registered as started. An agent event asking for the screen is then written into the relay's
 * store and pushed over the live link, and the test waits until talks.looked records the ask. In
 * the second test, a client on preview data answers the talk calls with a start and then a single
 * end event. The ended talk must stay current for a while and then clear after ENDED_MS. Both
 * tests use quiet audio, which plays and records nothing.
 */
package com.zenmerex.app.ui.chat

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.AndroidPrefStore
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.crypto.AccountKeys
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.AndroidAudioRecorder
import com.zenmerex.app.core.voice.AudioPlayer
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.core.voice.TalkAudio
import com.zenmerex.app.core.voice.TalkFillers
import com.zenmerex.stubs.relay.RelayStandIn
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What runs beside a live talk: the assistant's screen asks during it, and a talk the computer ended leaving by itself. */
@RunWith(RobolectricTestRunner::class)
class LiveTalkWatchTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Cancelled in stop; SupervisorJob keeps one failed job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = AppPrefs(AndroidPrefStore(app.getSharedPreferences("talk-watch", Context.MODE_PRIVATE)))
    /**
     * Only the first test makes a relay, so this stays null in the other test and stop skips it.
     */
    private var relay: ChatRelay? = null

    /**
     * The player drops all audio, and start never calls onSamples, so no mic input ever arrives.
     * Start and setMic both report that no echo canceller or noise suppressor is present.
     */
    private val quiet = object : TalkAudio {
        override val player = object : AudioPlayer {
            override fun play(pcm: ShortArray, rate: Int) {}
            override fun drain() {}
            override fun stop() {}
        }
        override fun start(mode: TalkAudio.MicMode, echoCanceller: Boolean, onSamples: (ShortArray) -> Unit) =
            TalkAudio.Info(echoCanceller = false, noiseSuppressor = false)
        override fun setMic(mode: TalkAudio.MicMode, echoCanceller: Boolean) = TalkAudio.Info(false, false)
        override fun stop() {}
    }

    @After fun stop() { scope.cancel(); relay?.stop() }

    /**
     * talkAudio returns quiet, so any talk built from this environment uses the silent audio.
     */
    private fun env() = ChatEnv(File(tmp.root, "spool"), { AndroidAudioRecorder(app) }, { null }, talkAudio = { quiet })

    /**
     * Polls every 50 ms until ok holds; if the time runs out, withTimeout throws and the test
     * fails.
     */
    private fun <T> until(ms: Long = 10_000, what: () -> T, ok: (T) -> Boolean): T = runBlocking {
        withTimeout(ms) { var v = what(); while (!ok(v)) { delay(50); v = what() }; v }
    }

    /** The assistant asks for the screen while the talk goes on: the app's screen is taken, sent and noted as looked at. */
    @Test fun screenAskDuringTheTalkIsAnswered() {
        val r = ChatRelay(tmp.newFolder()).also { relay = it }
        // The capture function returns a fixed four-byte array as the screen image.
        val talks = LiveTalks(r.client, prefs, scope, File(tmp.root, "shots"), capture = { byteArrayOf(-1, -40, -1, -39) })
        val controller = ChatController(env(), prefs, r.client, r.sid, scope, talks = talks)
        val talk = Talk(r.client, node = { null }, none = { "нет" }, sessionId = r.sid, audio = quiet, scope = scope,
            voiceId = null, seed = null, fillers = TalkFillers.Off, bargeIn = true)
        // The last field is the session's current seq as the client knows it, or 0 if the session
        // is not loaded.
        talks.started(LiveTalks.Live(controller, talk, r.sid, null, r.client.sessions.value[r.sid]?.seq ?: 0L))

        val session = runBlocking { Http.request("GET", "${r.base}/v1/sessions", r.creds.token)["sessions"].arr!!.single() }
        // The cipher is derived the same way ChatRelay.seed derives it: from the session's
        // dataEncryptionKey, opened with the account's machine key.
        val cipher = AccountKeys(r.creds.machineKey).cipherFor(session["dataEncryptionKey"].str)!!
        // The event's "why" text is what the test later expects to find in talks.looked.
        val ask = jsonOf("role" to "agent", "content" to jsonOf("type" to "event",
            "data" to jsonOf("type" to "zenmerex-screen", "id" to "a1", "by" to "agent", "why" to "что на экране")))
        // The ask is the agent's row on the computer: the relay pushes it over the app's live link (a row the app's
        // own device posted would never be pushed back to it, and only a look that happened to start later saw it).
        val standIn = RelayStandIn.current!!
        // The account is looked up by the app's token, so the pushed row goes to this account's
        // live link.
        val account = standIn.store.byToken(r.creds.token)!!.first
        standIn.messageAdded(account, r.sid, standIn.store.addMessage(account, r.sid,
            jsonOf("t" to "encrypted", "c" to cipher.encrypt(ask)), "ask-1"), null)
        // The wait is 15 seconds, longer than the default, because the row has to travel over the
        // live link and be handled first.
        val looked = until(15_000, { talks.looked.value }) { it != null }
        assertEquals("что на экране", looked!!.why)
    }

    /** The computer ends the talk: the collapsed talk stays a moment to be read, then leaves and frees the talk. */
    @Test fun endedTalkLeavesAfterItsLinger() {
        // The host is under .invalid, which never resolves, so the test relies on the seeded
        // preview data and machine calls for everything the client sees.
        val client = HappierClient(Credentials("https://demo.invalid", "t", ByteArray(32), "secret")).apply {
            // Seeds no sessions and one machine.
            seedPreview(emptyList(), listOf(MachineInfo("m1", true, 0, jsonOf("host" to "Стол"), null, null, false)))
            // Every machine call is answered here by its method name. Talk start returns the id
            // t1. Talk events returns one event at index 0 with t "end", and next set to 1. Any
            // other method gets state "ready".
            seedPreviewMachineCalls { _, method, _ ->
                when (method) {
                    "zenmerex.talk.start" -> jsonOf("ok" to true, "talkId" to "t1", "phrases" to true)
                    "zenmerex.talk.events" -> jsonOf("ok" to true, "next" to 1, "events" to listOf(jsonOf("i" to 0, "t" to "end")))
                    else -> jsonOf("state" to "ready")
                }
            }
        }
        val talks = LiveTalks(client, prefs, scope, File(tmp.root, "shots"))
        val controller = ChatController(env(), prefs, client, "s1", scope, talks = talks)
        controller.startTalk()
        // The !! expects startTalk to have set a current talk by the time it returns.
        val live = talks.current.value!!
        until(what = { live.talk.phase.value }) { it == MachineTalk.Phase.Ended }
        // After the phase reaches Ended, the same live entry is still current; this is the linger.
        assertEquals(live, talks.current.value)
        // Allows ENDED_MS plus five seconds for the talk to clear.
        until(LiveTalks.ENDED_MS + 5_000, { talks.current.value }) { it == null }
        // The shared LiveTalks.active is cleared as well, which frees the talk.
        assertEquals(null, LiveTalks.active.value)
    }
}
