package com.zenmerex.app.core.sync

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Which copy of a row is the newer one, by its `rowRevision`.
 */
object RowRevisions {
    /** True when [incoming] is at least as fresh as [existing] - including when either side carries no revision. */
    fun fresher(incoming: Long?, existing: Long?): Boolean =
        incoming == null || existing == null || incoming >= existing

    /** The row's `rowRevision`, or null when it is missing or not a number. */
    fun of(row: JsonObject?): Long? = (row?.get("rowRevision") as? JsonPrimitive)?.content?.toLongOrNull()

    /**
     * The incoming copy; when it carries no revision, the existing copy's revision is added so [fresher] can still compare the two.
     */
    fun withKnownRevision(incoming: JsonObject, existing: JsonObject?): JsonObject {
        val revision = of(existing)
        return if (of(incoming) == null && revision != null) JsonObject(incoming + ("rowRevision" to JsonPrimitive(revision)))
        else incoming
    }
}
