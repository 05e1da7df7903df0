/*
 * Callback that pauses sending one queued outgoing message in the outbox, by its local id.
 */
package com.zenmerex.app.ui.people

internal class PauseOutgoing(
    private val outbox: PeopleOutbox,
    private val outgoing: PeopleOutbox.Outgoing,
) : () -> Unit {
    override fun invoke() {
        outbox.pauseOne(outgoing.localId)
    }
}
