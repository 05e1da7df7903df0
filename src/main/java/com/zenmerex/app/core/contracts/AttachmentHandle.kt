package com.zenmerex.app.core.contracts

/**
 * Opaque attachment reference. A handle with a source message must be scoped to that message's chat;
 * toString never reveals the underlying id.
 */
class AttachmentHandle internal constructor(
    val source: MessageRef?,
    val scope: MediaScope,
    private val opaqueId: String,
) {
    init {
        // A handle with a source needs a Chat scope for that same chat. A null source allows any
        // scope.
        require(source == null || (scope as? MediaScope.Chat)?.chat == source.chat)
        require(opaqueId.isNotBlank())
    }

    /**
     * Builds a new AttachmentId on every read. Its init repeats the non-blank check.
     */
    val id: AttachmentId
        get() = AttachmentId(opaqueId)

    override fun equals(other: Any?): Boolean =
        other is AttachmentHandle &&
            source == other.source &&
            scope == other.scope &&
            opaqueId == other.opaqueId

    /**
     * Hashes the same three fields that equals compares, so equal handles get equal hashes.
     */
    override fun hashCode(): Int = 31 * (31 * (source?.hashCode() ?: 0) + scope.hashCode()) + opaqueId.hashCode()

    override fun toString(): String = "AttachmentHandle(opaque)"
}
