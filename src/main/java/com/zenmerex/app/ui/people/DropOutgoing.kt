/*
 * Click action that stores the captured outgoing item in ui.dropping when invoked.
 */
package com.zenmerex.app.ui.people

/** Передать исходящее в ui.setDropping. */
internal class DropOutgoing(
    private val ui: PeopleChatUi,
    private val o: PeopleOutbox.Outgoing,
) : () -> Unit {
    override fun invoke() { ui.dropping = o }
}
