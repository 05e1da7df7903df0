package com.zenmerex.app.core.model

/** Where a pending entry stands in delivery to the agent, as the pending sheet shows it. */
enum class PendingState {
    QUEUED, SENDING, SENT_UNCERTAIN, OFFLINE;

    companion object {
        fun of(item: PendingItem): PendingState = when {
            PendingDelivery.mayHaveReachedAgent(item) -> SENT_UNCERTAIN
            item.status == "claimed" || item.deliveryStatus == "delivering" -> SENDING
            item.deliveryBlockedReason == "offline" -> OFFLINE
            else -> QUEUED
        }
    }
}
