package com.zenmerex.app.core.grants

/** A parsed copy of the grant line itself. */
public data class Grant(
    val kid: String,
    val sub: String,
    val item: String,
    val at: Long,
    val why: String,
    val basis: String,
    val exp: Long? = null,
) {
    /** True when the grant's basis is [BASIS_RELAY]. */
    val byRelay: Boolean get() = basis == BASIS_RELAY

    companion object {
        /**
         * byRelay matches this exact string, so every other basis, BASIS_SELF included, reads as
         * not relayed.
         */
        const val BASIS_RELAY: String = "relay"
        const val BASIS_SELF: String = "self"
    }
}
