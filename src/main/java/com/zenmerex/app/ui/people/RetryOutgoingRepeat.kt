/*
 * Click action that retries one outbox entry, passed to the outbox only by its localId.
 */
package com.zenmerex.app.ui.people

/** Повторить отправку исходящего. */
internal class RetryOutgoing(
    private val outbox: PeopleOutbox,
    private val o: PeopleOutbox.Outgoing,
) : () -> Unit {
    override fun invoke() = outbox.retryOne(o.localId)
}
