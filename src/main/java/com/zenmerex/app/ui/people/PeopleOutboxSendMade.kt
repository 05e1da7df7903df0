package com.zenmerex.app.ui.people

/** Builds an outgoing message and sends it, unless nothing was made. */
internal class PeopleOutboxSendMade(
    private val make: suspend () -> PeopleOutbox.Outgoing?,
    private val outbox: PeopleOutbox,
) {
    suspend operator fun invoke() {
        // make runs again on every call; nothing is cached between calls.
        val outgoing = make()
        if (outgoing != null) outbox.send(outgoing)
    }
}
