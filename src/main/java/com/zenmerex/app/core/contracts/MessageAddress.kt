/*
 * Pairs a MessageRef with an optional relay id, local id and sequence number.
 */
package com.zenmerex.app.core.contracts

data class MessageAddress(
    val ref: MessageRef,
    val relayId: String?,
    val localId: String?,
    val seq: Long?,
)
