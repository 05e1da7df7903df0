package com.zenmerex.app.core.sync

internal class ReconnectFriendsLoad(
    private val client: HappierClient,
) {
    /**
     * The friends() result is discarded, and invoke never throws from the call.
     */
    suspend operator fun invoke() {
        // Failures are swallowed; the reload is best effort
        runCatching { client.friends() }
    }
}
