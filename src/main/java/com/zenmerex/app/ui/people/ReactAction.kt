/*
 * Wraps react as a callback that takes one string, with the scope, client, session id and target
 * message captured at construction.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

private class ReactAction(
    private val m: People.Message,
    private val scope: CoroutineScope,
    private val client: HappierClient,
    private val sessionId: String,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // The incoming string is passed to react last, after the message.
        react(
            scope,
            client,
            sessionId,
            m,
            it,
        )
    }
}
