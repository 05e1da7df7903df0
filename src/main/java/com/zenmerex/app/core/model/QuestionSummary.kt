package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement

// Summarizes provider question tool inputs: Claude's `questions` and
// Codex Async `codexAsyncQuestionV1` (version 1 only).
object QuestionSummary {
    private val whitespace = Regex("\\s+")

    fun isTool(name: String): Boolean =
        name.trim().lowercase() in setOf("askuserquestion", "ask_user_question")

    // Title and preview of the first question; Codex Async titles are used only
    // when no `questions` entry yields text.
    fun describe(input: JsonElement?): Pair<String, String> {
        val questions = (input["questions"].getArr() ?: emptyList()).mapNotNull {
            // Falls back to the header; entries with neither are dropped and not counted.
            text(it.get("question")) ?: text(it.get("header"))
        }
        val async = input["codexAsyncQuestionV1"]
            .takeIf { it["v"].getLong() == 1L }
        val asyncQuestions = if (questions.isEmpty()) {
            (async["questions"].getArr() ?: emptyList()).mapNotNull { text(it.get("title")) }
        } else {
            emptyList()
        }
        val first = (questions.ifEmpty { asyncQuestions }).firstOrNull()
            ?: return "Вопрос" to "Откройте чат, чтобы ответить"
        // Long text is cut, e.g. 300 chars become 220 plus an ellipsis.
        val title = if (first.length > 220) first.take(220) + "…" else first
        // Counts the other questions: three yield "title · ещё 2", one yields the bare title.
        val remaining = (questions.ifEmpty { asyncQuestions }).size - 1
        val body = if (remaining > 0) "$title · ещё $remaining" else title
        return "Вопрос" to body
    }

    /**
     * Whitespace runs collapse to one space; blank text counts as absent.
     */
    private fun text(value: JsonElement?): String? = value.getStr()?.trim()
        ?.replace(whitespace, " ")
        ?.takeIf { it.isNotEmpty() }
}
