package com.zenmerex.app.ui.chat

import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.IdleNotices
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.model.MessageSources
import com.zenmerex.app.core.model.Rejections
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Base64

/** The rows of an agent's work in the computer's chat, put on the relay as the computer writes them, drawn when the
 *  chat is opened as its notification opens it. */
@RunWith(RobolectricTestRunner::class)
class AgentRowsTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    private val client get() = AppRun.app.container.client.value!!

    /** Signs in with the computer's chat and writes [bodies] into it, each sealed with the chat's key; gives its id. */
    private fun chatWith(vararg bodies: JsonObject, before: (String) -> Unit = {}) = AppRun.signedInWithChat(relay.url).also { sid ->
        before(sid)
        val standIn = RelayStandIn.current!!
        val account = standIn.store.byToken(client.creds.token)!!.first
        for (body in bodies) {
            val row = standIn.store.addMessage(account, sid, jsonOf("t" to "encrypted", "c" to client.sessions.value[sid]!!.cipher!!.encrypt(sealed(body))), null)
            standIn.changed(account, null, jsonOf("t" to "new-message", "sid" to sid, "message" to row.toJson()))
        }
    }

    /** As the computer writes it: a memory trace event's trace goes sealed for the account. */
    private fun sealed(body: JsonObject): JsonObject {
        val content = body["content"] as JsonObject
        val data = content["data"] as? JsonObject
        val trace = data?.get("trace") ?: return body
        val seal = AccountScoped.seal(trace, client.creds.machineKey, AccountScoped.KIND_MEMORY_TRACE)
        return JsonObject(body + ("content" to JsonObject(content + ("data" to JsonObject(data - "trace" + ("sealed" to JsonPrimitive(seal)))))))
    }

    private fun open(sid: String, then: () -> Any?) {
        val open = Intent(AppRun.app, MainActivity::class.java).setAction("com.zenmerex.app.OPEN_SESSION").putExtra("sessionId", sid)
        ActivityScenario.launch<MainActivity>(open).use {
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag(COMPOSER_TAG)).fetchSemanticsNodes().isNotEmpty() }
            then()
        }
    }

    private fun user(text: String, meta: JsonObject? = null) =
        jsonOf("role" to "user", "content" to jsonOf("type" to "text", "text" to text), *listOfNotNull(meta?.let { "meta" to it }).toTypedArray())

    private fun assistant(vararg blocks: JsonObject) =
        jsonOf("role" to "agent", "content" to jsonOf("type" to "output", "data" to jsonOf("type" to "assistant", "message" to jsonOf("content" to blocks.toList()))))

    private fun event(data: JsonObject) = jsonOf("role" to "agent", "content" to jsonOf("type" to "event", "data" to data))

    private fun answer(text: String) = jsonOf("role" to "agent", "content" to jsonOf("type" to "text", "text" to text))

    /** The agent's reasoning folds to its first line; its file read stands as a tool card with the file. */
    @Test fun reasoningAndToolCall() = open(chatWith(
        user("прочти заметки"),
        assistant(jsonOf("type" to "thinking", "thinking" to "**Смотрю заметки**\nпотом отвечу")),
        assistant(jsonOf("type" to "tool_use", "name" to "Read", "input" to jsonOf("file_path" to "notes.txt"))),
    )) {
        compose.waitForText("Смотрю заметки")
        compose.waitForText("Чтение файла")
        compose.waitForText("notes.txt")
    }

    /** An automation run's prompt stands as its note; two agents' ends in a row fold into one group, opened by a tap. */
    @Test fun automationPromptAndGroupedNotes() = open(chatWith(
        user("Собери сводку", jsonOf(MessageSources.META to jsonOf("kind" to "automation", "name" to "Утренняя сводка"))),
        user("готово", jsonOf(IdleNotices.META to jsonOf("sessionId" to "ses_a", "title" to "Сборка", "outcome" to "done"))),
        user("готово", jsonOf(IdleNotices.META to jsonOf("sessionId" to "ses_b", "title" to "Тесты", "outcome" to "done"))),
    )) {
        compose.waitForText("Расписание: Утренняя сводка")
        compose.waitForText("Агенты закончили работу: 2")
        compose.onNodeWithText("Агенты закончили работу: 2").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("«Тесты»", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** An answer the memory's check rejected, and the agent replaced, stands as «Сообщение отклонено» with its reason. */
    @Test fun rejectedAnswer() = open(chatWith(
        user("как дела"),
        answer("Всё плохо"),
        event(jsonOf("type" to MemoryTraces.EVENT, "trace" to jsonOf("id" to "t1", "kind" to "check", "scope" to "reply", "decision" to "block",
            "checkId" to "k1", "rejected" to jsonOf("fp" to Rejections.printOf("Всё плохо")!!.fp)))),
        event(jsonOf("type" to MemoryTraces.EVENT, "trace" to jsonOf("id" to "t2", "kind" to "check", "scope" to "reply", "corrects" to "k1", "replaced" to true))),
        answer("Всё хорошо"),
    )) {
        compose.waitForText("Всё хорошо")
        compose.onNodeWithText("Сообщение отклонено").performClick()
        compose.waitForText("Почему отклонено")
    }

    /** An image the Codex agent made during its turn (in its thread's folder on the computer) stands above the turn's chip. */
    @Test fun imagesMadeInTheTurn() = open(chatWith(
        user("нарисуй кота"),
        assistant(jsonOf("type" to "tool_use", "name" to "Read", "input" to jsonOf("file_path" to "cat.txt"))),
        event(jsonOf("type" to "ready")),
    ) { sid -> meta(sid, "codexSessionId", "th1") }.also { sid ->
        val home = client.machines.value[client.sessions.value[sid]!!.machineId]!!.homeDir!!
        File(home, ".codex/generated_images/th1/cat.png").apply { parentFile!!.mkdirs() }.apply { writeBytes(PNG) }.setLastModified(System.currentTimeMillis() + 1_000)
    }) {
        // The scan starts a moment after the chat shows (on the screen's clock).
        AppRun.until { compose.mainClock.advanceTimeBy(500); compose.onAllNodes(hasText("Созданные изображения · 1")).fetchSemanticsNodes().firstOrNull() }
    }

    /** Claude's «not logged in» stands as a note whose «Войти» opens the agent's sign-in on the chat's computer, which answers it. */
    @Test fun signInFromTheNote() = open(chatWith(
        user("привет"),
        assistant(jsonOf("type" to "text", "text" to "Not logged in · Please run /login")),
    ) { sid -> meta(sid, "flavor", "claude") }) {
        compose.tap(hasText("Войти"), scroll = false)
        // The sheet's page runs the sign-in on the computer, which has no Claude set up.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("не установлен на компьютере", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The computer writes [key] into the chat's metadata, as its agent does (a Codex thread, the agent's flavor). */
    private fun meta(sid: String, key: String, value: String) {
        val standIn = RelayStandIn.current!!
        val account = standIn.store.byToken(client.creds.token)!!.first
        val cipher = client.sessions.value[sid]!!.cipher!!
        val s = account.sessions[sid]!!
        val meta = cipher.decrypt((s.metadata as JsonPrimitive).content) as JsonObject
        s.metadata = JsonPrimitive(cipher.encrypt(JsonObject(meta + (key to JsonPrimitive(value)))))
        s.metadataVersion++
        standIn.changed(account, null, jsonOf("t" to "update-session", "id" to sid))
        AppRun.until { client.sessions.value[sid]?.metadata?.get(key)?.takeIf { it == JsonPrimitive(value) } }
    }

    /** A 1×1 PNG. */
    private val PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")
}
