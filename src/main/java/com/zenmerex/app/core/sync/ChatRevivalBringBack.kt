/*
 * Records that a session was brought back at a given seq by rewriting account settings with
 * People.withBroughtBack.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.people.People

/** ChatRevival's bring-back stamp, written through updateAccountSettings. */

internal class ChatRevivalBringBack(private val client: HappierClient) : suspend (String, Long) -> Unit {
    override suspend operator fun invoke(sessionId: String, seq: Long) {
        // The lambda maps the current settings value to the one updateAccountSettings stores.
        client.updateAccountSettings { People.withBroughtBack(it, sessionId, seq) }
    }
}
