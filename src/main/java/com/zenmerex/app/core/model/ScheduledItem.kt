package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A message scheduled to be delivered at [deliverAt]. [localId] identifies the item; [status] and
 * [failureCode] carry its delivery state, and [raw] keeps the original record.
 */
data class ScheduledItem(
    val localId: String,
    val text: String,
    val deliverAt: Long,
    val status: String,
    val failureCode: String?,
    val raw: JsonObject?,
    val trigger: String = "at",
    val resumeAttempts: Int = 0,
) {
    /** Attachments listed under the raw record's `meta` key. */
    val attachments: List<AttachmentRef>
        get() = AttachmentRef.parse((raw as JsonElement?).get("meta"))

    /**
     * An item whose id is in committedIds or pendingIds is dropped even while scheduled, so it is
     * not rendered twice. Status must match exactly, so "Scheduled" is never shown.
     */
    companion object {
        /**
         * The items that should actually be rendered: only `scheduled` or `failed` ones, and none
         * whose id is already in [committedIds] or [pendingIds].
         */
        fun visible(
            items: List<ScheduledItem>,
            committedIds: Set<String>,
            pendingIds: Set<String>,
        ): List<ScheduledItem> =
            items.filter {
                (it.status == "scheduled" || it.status == "failed") &&
                    it.localId !in committedIds &&
                    it.localId !in pendingIds
            }
    }
}
