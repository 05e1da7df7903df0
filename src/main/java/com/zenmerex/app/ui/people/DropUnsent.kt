/*
 * Click callback that stores this unsent outgoing message as the chat UI's pending drop.
 */
package com.zenmerex.app.ui.people

internal class DropUnsent(
    private val ui: PeopleChatUi,
    private val outgoing: PeopleOutbox.Outgoing,
) : () -> Unit {
    override fun invoke() {
        ui.droppingUnsent = outgoing
    }
}
