package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonObject

/**
 * Запись очереди доставки агенту.
 */
data class PendingItem(
    val localId: String,
    val text: String,
    val requestedAction: String?,
    val status: String,
    val deliveryStatus: String?,
    val deliveryBlockedReason: String?,
    /** Позиция записи в очереди. */
    val position: Long,
    val createdAt: Long,
    val discarded: Boolean,
    val raw: JsonObject?,
) {
    /** Вложения из `meta` исходной записи. */
    val attachments: List<AttachmentRef> get() = AttachmentRef.parse(raw["meta"])
    val state: PendingState get() = PendingState.of(this)
}
