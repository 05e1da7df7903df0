/*
 * Callback that asks the outbox to resend one outgoing message, by its local id.
 */
package com.zenmerex.app.ui.people

internal class RetryOutgoing(
    private val outbox: PeopleOutbox,
    private val outgoing: PeopleOutbox.Outgoing,
) : () -> Unit {
    override fun invoke() {
        outbox.retryOne(outgoing.localId)
    }
}
