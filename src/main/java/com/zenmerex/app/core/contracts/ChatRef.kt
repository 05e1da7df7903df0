package com.zenmerex.app.core.contracts

/** Chat coordinate. Account id and server are derived from the account value; equality ignores kind. */
data class ChatRef(
    val account: AccountRef,
    val kind: ChatKind,
    val id: String,
) {
    init {
        require(id.isNotBlank())
    }

    val accountId: String
        get() = account.id
    val server
        get() = account.server

    override fun equals(other: Any?): Boolean =
        other is ChatRef &&
            account == other.account &&
            id == other.id

    /**
     * Uses only account and id to match equals. Adding kind would let equal refs hash differently.
     */
    override fun hashCode(): Int = account.hashCode() * 31 + id.hashCode()
}
