/*
 * Holds one message record: ids, sequence number, optional role, timestamps, an optional JSON body
 * and an optional row revision.
 */
package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonObject

data class RawMessage(
    val id: String,
    val seq: Long,
    val localId: String?,
    val role: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val body: JsonObject?,
    val rowRevision: Long? = null,
)
