/*
 * Removes a member from a group session, identified by the member's id.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

private suspend fun removeMember(
    client: HappierClient,
    sessionId: String,
    member: People.Member,
) {
    // Any exception from the client propagates to the caller.
    client.removeGroupMember(sessionId, member.id)
}
