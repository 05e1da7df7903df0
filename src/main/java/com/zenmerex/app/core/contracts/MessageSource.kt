/*
 * Points to a chat and optionally one of its messages; a message from another chat throws.
 */
package com.zenmerex.app.core.contracts

data class MessageSource(
    val chat: ChatRef,
    val message: MessageRef? = null,
) {
    init {
        require(message == null || message.chat == chat)
    }
}
