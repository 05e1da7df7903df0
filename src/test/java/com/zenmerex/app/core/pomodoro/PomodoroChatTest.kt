/*
 * Builds raw chat rows that carry pomodoro events and checks what ChatNormalizer and Pomodoro make
 * of them. Valid agent requests become notes, while requests with out-of-range lengths, requests
 * made by the user and requests with an empty id give no note. It also checks the defaults and
 * deadline from Pomodoro.parse, and that a user row whose meta comes from lineMeta marks its
 * request answered.
 */
package com.zenmerex.app.core.pomodoro

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.jsonOf
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The pomodoro an agent asks for shows in the chat as a note; a reply line marks it answered. */
class PomodoroChatTest {
    /**
     * Both timestamps are seq seconds in milliseconds, so row 5 sits at 5000.
     */
    private fun row(id: String, seq: Long, body: JsonObject) = RawMessage(id, seq, null, null, 1_000L * seq, 1_000L * seq, body)

    /**
     * Wraps an event of type Pomodoro.EVENT in an agent message; by defaults to agent, and a test
     * can pass user to get a request the agent did not make.
     */
    private fun ask(id: String, action: String, params: Map<String, Any?>, by: String = "agent") = jsonOf(
        "role" to "agent",
        "content" to jsonOf("type" to "event", "data" to jsonOf(
            "type" to Pomodoro.EVENT, "by" to by, "id" to id, "action" to action, "params" to params,
        )),
    )

    @Test fun agentPomodoroShowsInTheChat() {
        val items = ChatNormalizer.normalize(listOf(
            row("r1", 1, ask("p1", "start", mapOf("work" to 50, "break" to 10, "label" to "Отчёт"))),
            row("r2", 2, ask("p2", "stop", emptyMap())),
        ))
        val notes = items.filterIsInstance<ChatItem.Note>().map { it.text }
        assertEquals(listOf(
            "Помодоро на компьютере: 50 минут работы, потом 10 минут перерыва · Отчёт",
            "Помодоро на компьютере: остановить",
        ), notes)
    }

    /** Out-of-range lengths and requests not made by the agent are dropped; a user line with the status meta answers its request. */
    @Test fun badRequestsAreDroppedAndRepliesAnswer() {
        // Work 0 and break 61 are out of range, r3 is made by the user, and r4 has an empty id;
        // none of them yields a note.
        val bad = listOf(
            row("r1", 1, ask("p1", "start", mapOf("work" to 0))),
            row("r2", 2, ask("p2", "start", mapOf("break" to 61))),
            row("r3", 3, ask("p3", "start", emptyMap(), by = "user")),
            row("r4", 4, ask("", "stop", emptyMap())),
        )
        assertEquals(emptyList<ChatItem.Note>(), ChatNormalizer.normalize(bad).filterIsInstance<ChatItem.Note>())
        val request = Pomodoro.parse(row("r5", 5, ask("p5", "start", emptyMap())))!!
        // With no params, start uses 25 minutes of work and 5 of break.
        assertEquals(Pomodoro.Action.Start(25, 5), request.action)
        // The deadline is the row's time, 5000 ms, plus the default TTL.
        assertEquals(5_000L + Pomodoro.DEFAULT_TTL_MS, request.deadline)
        val reply = row("r6", 6, jsonOf("role" to "user", "content" to jsonOf("type" to "text", "text" to "ok"),
            "meta" to JsonObject(Pomodoro.lineMeta("p5", "started"))))
        // The reply names p5 through its meta, so p5 is the one request answered.
        assertEquals(setOf("p5"), Pomodoro.answered(listOf(reply)))
    }
}
