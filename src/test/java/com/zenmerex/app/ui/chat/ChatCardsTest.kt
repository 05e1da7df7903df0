package com.zenmerex.app.ui.chat

import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlay
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.MessageSenders
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.stubs.relay.RelayStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rows an agent's chat holds besides its answers, put on the relay as the computer (or another session) writes
 *  them, drawn in the chat opened as its notification opens it. */
@RunWith(RobolectricTestRunner::class)
class ChatCardsTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    private val client get() = AppRun.app.container.client.value!!

    /** Opens the chat [sid], then puts [rows] on it as the computer writes them. */
    private fun openWith(sid: String, vararg rows: JsonObject, then: () -> Unit) {
        val open = Intent(AppRun.app, MainActivity::class.java).setAction("com.zenmerex.app.OPEN_SESSION").putExtra("sessionId", sid)
        ActivityScenario.launch<MainActivity>(open).use {
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag(COMPOSER_TAG)).fetchSemanticsNodes().isNotEmpty() }
            val standIn = RelayStandIn.current!!
            val account = standIn.store.byToken(client.creds.token)!!.first
            for (row in rows) standIn.messageAdded(account, sid,
                standIn.store.addMessage(account, sid, jsonOf("t" to "encrypted", "c" to client.sessions.value[sid]!!.cipher!!.encrypt(row)), null), null)
            then()
        }
    }

    private fun agent(type: String, data: JsonObject) = jsonOf("role" to "agent", "content" to jsonOf("type" to type, "data" to data))

    /** The chat the app was asked to open (as a notification opens it). */
    private fun opened(): String? {
        var intent: Intent? = null
        compose.waitUntil(20_000) { shadowOf(AppRun.app).nextStartedActivity?.also { intent = it } != null }
        return intent!!.getStringExtra("sessionId")
    }

    /** A message another session sent here is drawn under its sender's name, which opens the sender's chat. */
    @Test fun messageFromAnotherSessionShowsItsSender() {
        val sid = AppRun.signedInWithChat(relay.url)
        val chat = client.sessions.value[sid]!!
        val other = runBlocking { client.spawnSession(chat.machineId!!, chat.path, "claude", null, null, "default") }
        val name = AppRun.until { client.sessions.value[other]?.title }.ifBlank { "Сборщик" }
        val from = jsonOf(MessageSenders.META to jsonOf("sessionId" to other, "title" to "Сборщик"))
        openWith(sid, jsonOf("role" to "user", "content" to jsonOf("type" to "text", "text" to "сборка прошла"), "meta" to from)) {
            compose.waitForText("сборка прошла")
            // Swiped left, it is answered as the sender's, not as an own message.
            compose.onNodeWithText("сборка прошла").performTouchInput { swipeLeft(centerRight.x, centerRight.x - 200.dp.toPx()) }
            compose.waitForText("Ответ на: Агент «$name»")
            compose.tap(hasText("Агент «$name»"), scroll = false)
            assertEquals(other, opened())
        }
    }

    /** The agent's card of a game begun in the chat opens the game in Games. */
    @Test fun gameCardOpensItsGame() = playFromCard()

    /** On a wide screen the game opens in the focused pane, where the chat was. */
    @Config(qualifiers = "w1280dp-h800dp")
    @Test fun onAWideScreenTheGameCardOpensInThePane() = playFromCard()

    /** A chess game begun with a bot in a chat, its card put there, «Ходить» on it; the game's board is up. */
    private fun playFromCard() {
        val sid = AppRun.signedInWithChat(relay.url)
        val machine = client.sessions.value[sid]!!.machineId!!
        AppRun.until { client.games.loaded.value.takeIf { it } }
        val game = runBlocking { GamePlay.begin(client, GameKind.Chess, GamePlayer.assistant("$machine/bot", "Бот"), Side.White, chat = sid) }
        openWith(sid, agent("event", jsonOf("type" to ChatNormalizer.GAME_CARD_EVENT, "gameId" to game))) {
            compose.tap(hasText("Ходить"), scroll = false)
            compose.waitForText("Сдаться")
        }
    }

    /** In an assistant's chat a phone action's card tells the outcome another device reported, and one still asked
     *  is declined from its card. */
    @Test fun phoneActionCardsInAnAssistantsChat() {
        System.setProperty("relay.standin.folder", File(Files.createTempDirectory("home").toFile(), "ZenmeRex/assistants/helper").apply { mkdirs() }.path)
        val sid = try { AppRun.signedInWithChat(relay.url) } finally { System.clearProperty("relay.standin.folder") }
        val ask = { id: String, seconds: Int -> agent("event", jsonOf("type" to PhoneActions.EVENT, "v" to 1, "by" to "agent", "id" to id,
            "action" to "timer", "params" to jsonOf("seconds" to seconds))) }
        val done = JsonObject(PhoneActions.resultMeta("t1", PhoneActions.Status.Done, PhoneActions.Action.Timer(300, null), "Планшет", "tablet-1", null))
        openWith(sid, ask("t1", 300), jsonOf("role" to "user", "content" to jsonOf("type" to "text", "text" to "таймер"), "meta" to done), ask("t2", 60)) {
            compose.waitForText("Сделано на «Планшет»")
            compose.tap(hasText("Не надо"), scroll = false)
            compose.waitForText("Не стали")
        }
    }

    /** The agent's plan, its sub-agent's run, a chat it started (opened from its card) and one it started for a task. */
    @Test fun planSubAgentAndStartedChatsDrawn() {
        val sid = AppRun.signedInWithChat(relay.url)
        val call = { id: String, name: String, input: JsonObject -> agent("acp", jsonOf("type" to "tool-call", "callId" to id, "name" to name, "input" to input)) }
        val result = { id: String, output: JsonObject -> agent("acp", jsonOf("type" to "tool-result", "callId" to id, "output" to output)) }
        openWith(sid,
            call("p1", "update_plan", jsonOf("plan" to listOf(jsonOf("step" to "Собрать", "status" to "completed"), jsonOf("step" to "Проверить", "status" to "pending")))),
            call("r1", "SubAgentRun", jsonOf("runId" to "run1", "intent" to "review", "instructions" to "Посмотри дифф", "backendId" to "codex")),
            result("r1", jsonOf("status" to "succeeded", "summary" to "Замечаний нет")),
            call("c1", "session_spawn_new", jsonOf("title" to "Ревью", "initialMessage" to "Проверь PR")),
            result("c1", jsonOf("sessionId" to "ses_child")),
            call("c2", "session_spawn_new", jsonOf("title" to "По задаче", "initialMessage" to "Сделай", "taskId" to "T-7")),
        ) {
            compose.waitForText("План · 1 из 2")
            compose.waitForText("✓ Собрать")
            compose.waitForText("Подагент codex · готово")
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Задача начинается", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.tap(hasText("Открыть чат"), scroll = false)
            assertEquals("ses_child", opened())
        }
    }
}
