package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

// ──────────────────────────── Пагинация ────────────────────────────
private class LoadOlderAction(
    private val client: HappierClient,
    private val sessionId: String,
    private val reader: Any?,
) : suspend (CoroutineScope) -> Unit {
    // The second parameter of loadOlder keeps its default value.
    override suspend fun invoke(scope: CoroutineScope) {
        // reader must stay a named argument: it is not the second parameter, so positional passing
        // would misassign it.
        client.loadOlder(sessionId, reader = reader)
    }
}
