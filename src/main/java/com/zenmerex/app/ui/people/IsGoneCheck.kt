/*
 * Adapts the client's message-change tracker into a two-argument predicate bound to one session.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

/** Удалено ли сообщение — по правкам сообщений клиента. */
private class IsGoneCheck(
    private val client: HappierClient,
    private val sessionId: String,
) : (String, String?) -> Boolean {
    /**
     * sessionId is fixed at construction; other may be null and is forwarded unchanged.
     */
    override fun invoke(relay: String, other: String?): Boolean =
        client.messageChanges.isGone(sessionId, relay, other)
}
