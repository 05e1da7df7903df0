package com.zenmerex.app.core.sync

internal class ReconnectVotesLoad(
    private val client: HappierClient,
) {
    /**
     * Always completes normally, so callers get no signal whether load succeeded.
     */
    suspend operator fun invoke() {
        // Failures are swallowed; the reload is best effort
        runCatching { client.memoryVotes.load() }
    }
}
