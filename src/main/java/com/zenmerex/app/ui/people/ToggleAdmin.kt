/*
 * Flips a member's admin flag in a group session through the client.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

private suspend fun toggleAdmin(
    client: HappierClient,
    sessionId: String,
    member: People.Member,
) {
    // Sends the inverse of member.admin, e.g. false for a current admin.
    client.setGroupAdmin(sessionId, member.id, !member.admin)
}
