package com.zenmerex.app.ui.chat

import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An agent's service rows in its chat, opened as a notification opens it: a task receipt and a memory plate, put on the relay as the computer writes them. */
@RunWith(RobolectricTestRunner::class)
class ReceiptRowsTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    private val client get() = AppRun.app.container.client.value!!

    /** Puts the agent's [body] in chat [sid] on the relay, sealed with the chat's key. */
    private fun agentWrote(sid: String, body: JsonObject) {
        val standIn = RelayStandIn.current!!
        val account = standIn.store.byToken(client.creds.token)!!.first
        standIn.store.addMessage(account, sid, jsonOf("t" to "encrypted", "c" to client.sessions.value[sid]!!.cipher!!.encrypt(body)), null)
    }

    /** Opens chat [sid] through OPEN_SESSION. */
    private fun openChat(sid: String, then: () -> Unit) {
        val open = Intent(AppRun.app, MainActivity::class.java).setAction("com.zenmerex.app.OPEN_SESSION").putExtra("sessionId", sid)
        ActivityScenario.launch<MainActivity>(open).use {
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag(COMPOSER_TAG)).fetchSemanticsNodes().isNotEmpty() }
            then()
        }
    }

    /** The agent's task_update call stands as its receipt; the receipt's «Перейти к задаче» opens the task's page. */
    @Test fun taskReceiptOpensTheTask() {
        val sid = AppRun.signedInWithChat(relay.url)
        val now = System.currentTimeMillis()
        val task = jsonOf("v" to 1, "id" to "t1", "number" to 7, "title" to "Починить сборку", "status" to "open", "owner" to jsonOf("sessionId" to sid),
            "runs" to emptyList<Any>(), "events" to emptyList<Any>(), "createdAt" to now, "updatedAt" to now, "by" to "agent")
        runBlocking { client.kvSet(TaskItem.key("t1"), AccountScoped.seal(task, client.creds.machineKey, AccountScoped.KIND_TASK_ITEM), -1L); client.tasks.load() }
        val call = jsonOf("type" to "tool_use", "id" to "call-1", "name" to "task_update", "input" to jsonOf("id" to "7", "status" to "in_progress"))
        agentWrote(sid, jsonOf("role" to "agent", "content" to jsonOf("type" to "output", "data" to jsonOf("type" to "assistant", "message" to jsonOf("content" to listOf(call))))))
        openChat(sid) {
            compose.tap(hasText("Правка задачи ${TaskItem.label(7)}"), scroll = false)
            compose.tap(hasText("ПЕРЕЙТИ К\nЗАДАЧЕ"), scroll = false)
            compose.waitForText("Починить сборку")
        }
    }

    /** A memory recall in an assistant's chat stands as its plate; the plate's «Открыть память» opens the assistant's memory page. */
    @Test fun recallPlateOpensTheMemory() {
        val chat = AppRun.signedInWithChat(relay.url)
        val sid = runBlocking { client.createAssistant(client.sessions.value[chat]!!.machineId!!, "Тоша", "", "claude", null, null, null, Assistants.MemoryMode.Own) {} }
        val trace = jsonOf("id" to "tr1", "kind" to "recall", "gate" to "recalled", "hits" to 1, "block" to "Кот любит рыбу",
            "finds" to listOf(jsonOf("key" to "k1", "text" to "Кот любит рыбу")))
        val sealed = AccountScoped.seal(trace, client.creds.machineKey, AccountScoped.KIND_MEMORY_TRACE)
        agentWrote(sid, jsonOf("role" to "agent", "content" to jsonOf("type" to "event", "data" to jsonOf("type" to MemoryTraces.EVENT, "sealed" to sealed))))
        openChat(sid) {
            compose.tap(hasText("Вспомнилось: 1 воспоминание"), scroll = false)
            compose.tap(hasText("Открыть память"), scroll = false)
            compose.waitForText("Искать в прошлых разговорах")
        }
    }
}
