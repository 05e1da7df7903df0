package com.zenmerex.app.core.contracts

/** Messages use the local id when it is present, else the relay id; content blocks are keyed by relay id and index. */
data class MessageRef(
    val chat: ChatRef,
    val idKind: MessageIdKind,
    val id: String,
) {
    init {
        require(id.isNotBlank())
    }

    companion object {
        fun message(chat: ChatRef, relayId: String, localId: String?): MessageRef =
            localId?.takeIf { it.isNotBlank() }?.let {
                MessageRef(chat, MessageIdKind.Local, it)
            } ?: MessageRef(chat, MessageIdKind.Relay, relayId)

        fun block(chat: ChatRef, relayId: String, blockIndex: Int): MessageRef {
            require(relayId.isNotBlank())
            require(blockIndex >= 0)
            // The length prefix keeps keys unambiguous when relayId contains colons, e.g. relay
            // "a:b", block 2 gives "3:a:b:2".
            return MessageRef(
                chat,
                MessageIdKind.ContentBlock,
                "${relayId.length}:$relayId:$blockIndex",
            )
        }
    }
}
