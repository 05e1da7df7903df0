/*
 * Decides whether a session is a Codex Guardian approval review, first by metadata and otherwise
 * by the shape of its messages. Metadata counts when it carries the versioned marker that
 * withMarker writes, or one of several source fields, checked at top level and inside
 * codexSessionMeta. The legacy check reads the title and message bodies: every user message must
 * be a review prompt with ordered sections, and a later agent message must parse as a verdict.
 * importedId takes the remote Codex session id from either import record.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.json.JsonObject

/** Recognises Codex Guardian approval-review sessions. */
object CodexGuardianReview {
    const val KIND = "codexGuardianReview"
    const val MARKER = "homeagentServiceSessionV1"
    const val PREFIX = "The following is the Codex agent history whose request action you are assessing."
    const val TITLE = "Проверка разрешения Codex"

    /**
     * Both the version and the kind must match, so a marker with any other version is not
     * recognised.
     */
    fun marked(metadata: JsonObject?): Boolean =
        metadata[MARKER]["v"].long == 1L && metadata[MARKER]["kind"].str == KIND

    /**
     * A guardian value in any one of the four source fields is enough.
     */
    fun hasSource(meta: JsonObject?): Boolean = meta["thread_source"].str == "guardian_review" ||
        meta["threadSource"].str == "guardian_review" ||
        meta["source"]["subagent"]["other"].str == "guardian" ||
        meta["source"]["internal"].str == "guardian"

    fun hasMetadata(metadata: JsonObject?): Boolean = marked(metadata) || hasSource(metadata) ||
        hasSource(metadata["codexSessionMeta"].obj)

    /**
     * Writes version 1 and KIND under MARKER, the same pair that marked checks.
     */
    fun withMarker(metadata: JsonObject, remoteSessionId: String?, evidence: String): JsonObject = metadata.with(MARKER, jsonOf(
        "v" to 1,
        "kind" to KIND,
        "remoteSessionId" to remoteSessionId,
        "evidence" to evidence,
    ))

    /**
     * directSessionV1 is tried first, and externalHistoryImportV1 is used only when it gives no
     * Codex remote id.
     */
    fun importedId(metadata: JsonObject?): String? = metadata["directSessionV1"]
        .takeIf { it["providerId"].str == "codex" }?.get("remoteSessionId").str
        ?: metadata["externalHistoryImportV1"]
            .takeIf { it["providerId"].str == "codex" }?.get("remoteSessionId").str

    /** Recognises a review session by its prompt: every user message must be a
     *  review request, and an agent reply after the first one must be a
     *  well-formed verdict with a rationale. */
    fun legacy(title: String, bodies: List<JsonObject>): Boolean {
        if (!title.startsWith(PREFIX)) return false
        val requests = bodies.filter { it["role"].str == "user" }
        if (requests.isEmpty()) return false
        if (!requests.all { isRequest(it["content"]["text"].str ?: "") }) return false
        // Only messages after the first user message are searched, and a single valid verdict is
        // enough.
        return bodies.drop(bodies.indexOf(requests.first()) + 1).any { body ->
            if (body["role"].str != "agent") return@any false
            val content = body["content"]
            // Plain text replies are read as they are, while Codex payloads count only when they
            // are a message with no sidechainId.
            val text = when (content["type"].str) {
                "text" -> content["text"].str
                "codex" -> content["data"]
                    .takeIf { it["type"].str == "message" && it["sidechainId"].str == null }?.get("message").str
                else -> null
            } ?: return@any false
            // A reply that does not parse as a JSON object is skipped.
            val verdict = runCatching { HJson.parseToJsonElement(text).obj }.getOrNull() ?: return@any false
            verdict["risk_level"].str in setOf("low", "medium", "high", "critical") &&
                verdict["user_authorization"].str in setOf("low", "medium", "high", "unknown") &&
                verdict["outcome"].str in setOf("allow", "deny") &&
                !verdict["rationale"].str.isNullOrBlank()
        }
    }

    /** True when [text] is a review prompt with the transcript and approval
     *  request sections in order and a planned action naming a tool. */
    private fun isRequest(text: String): Boolean {
        if (!text.startsWith(PREFIX)) return false
        val transcriptStart = text.indexOf(">>> TRANSCRIPT START")
        val transcriptEnd = text.indexOf(">>> TRANSCRIPT END")
        val requestStart = text.indexOf(">>> APPROVAL REQUEST START")
        val requestEnd = text.indexOf(">>> APPROVAL REQUEST END")
        // The transcript must begin at index 80 or later, and the four markers must come in this
        // order, so a missing marker (index -1) fails the check.
        if (transcriptStart < 80 || transcriptEnd <= transcriptStart || requestStart <= transcriptEnd || requestEnd <= requestStart) {
            return false
        }
        // Only the text after the planned action label inside the request section is parsed.
        val action = text.substring(requestStart, requestEnd).substringAfter("Planned action JSON:", "").trim()
        val planned = runCatching { HJson.parseToJsonElement(action).obj }.getOrNull() ?: return false
        return !planned["tool"].str.isNullOrBlank()
    }
}
