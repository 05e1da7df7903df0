/*
 * Same as ResumeOutgoing: it resumes the captured outgoing item by its localId.
 */
package com.zenmerex.app.ui.people

internal class ResumeOutgoingAgain(
    private val outbox: PeopleOutbox,
    private val o: PeopleOutbox.Outgoing,
) : () -> Unit {
    override fun invoke() = outbox.resumeOne(o.localId)
}
