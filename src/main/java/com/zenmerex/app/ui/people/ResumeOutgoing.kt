/*
 * Click action that resumes one outbox entry, passed to the outbox only by its localId.
 */
package com.zenmerex.app.ui.people

/** Возобновить отправку исходящего. */
internal class ResumeOutgoing(
    private val outbox: PeopleOutbox,
    private val o: PeopleOutbox.Outgoing,
) : () -> Unit {
    override fun invoke() = outbox.resumeOne(o.localId)
}
