package com.zenmerex.app.core.tasks

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One task event read from its JSON record. The common fields are parsed leniently;
 * the whole record is kept in [raw].
 */
data class TaskEvent(
    /** Unix ms of the event. */
    val at: Long,
    /** Event kind, e.g. `status`. */
    val kind: String,
    /** Actor reference of the event. */
    val by: String,
    /** The event text. */
    val text: String? = null,
    /** Relative address of the event's attachment. */
    val ref: String? = null,
    /** Previous status. */
    val from: TaskStatus? = null,
    /** New status. */
    val to: TaskStatus? = null,
    /** Closing formulation. */
    val resolution: TaskResolution? = null,
    /** Evidence references as in the event. */
    val evidence: List<String> = emptyList(),
    /** Session id the event refers to. */
    val sessionId: String? = null,
    /** Field names listed in the event. */
    val fields: List<String> = emptyList(),
    /** Full event JSON. */
    val raw: JsonObject,
) {
    /**
     * Builds events from JSON records and creates synthetic `status` events in the same record
     * shape.
     */
    companion object {
        /** Parses an event; returns null if [e] is not an object or lacks `at`, `kind` or `by`. */
        fun from(e: JsonElement): TaskEvent? {
            // Arrays, primitives and JsonNull give null, like a record missing a required field.
            val obj = e as? JsonObject ?: return null
            // [raw] keeps the whole object, including fields not parsed here.
            return TaskEvent(
                at = obj.l("at") ?: return null,
                kind = obj.s("kind") ?: return null,
                by = obj.s("by") ?: return null,
                text = obj.s("text"),
                ref = obj.s("ref"),
                from = TaskStatus.of(obj.s("from")),
                to = TaskStatus.of(obj.s("to")),
                resolution = TaskResolution.of(obj.s("resolution")),
                evidence = obj.strings("evidence"),
                sessionId = obj.s("sessionId"),
                fields = obj.strings("fields"),
                raw = obj,
            )
        }

        /**
         * Synthesizes a `status` event in the same JSON shape as a recorded one.
         * A blank [text] is left out.
         */
        fun status(at: Long, by: String, from: TaskStatus, to: TaskStatus, text: String?): TaskEvent {
            // buildMap keeps insertion order, so keys come out as at, kind, by, from, to, then
            // text. Statuses are written by their id.
            val fields = buildMap {
                put("at", JsonPrimitive(at))
                put("kind", JsonPrimitive("status"))
                put("by", JsonPrimitive(by))
                put("from", JsonPrimitive(from.id))
                put("to", JsonPrimitive(to.id))
                // Whitespace-only text is dropped. Other text is stored trimmed, e.g. "  done "
                // becomes "done".
                text?.trim()?.ifEmpty { null }?.let { put("text", JsonPrimitive(it)) }
            }
            // This calls the companion parser, not the TaskStatus parameter of the same name. The
            // map always holds at, kind and by, the fields whose absence makes from return null.
            return from(JsonObject(fields))!!
        }
    }
}
