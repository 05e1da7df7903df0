/*
 * When run, this builds a forward for this message with forwardOf and stores the result in the
 * UI's forwarding field.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People

private class ForwardAction(
    private val ui: PeopleChatUi,
    private val m: People.Message,
    private val messageContents: SessionMessageContents,
    private val peerName: String,
) : () -> Unit {
    override fun invoke() {
        // The ui is passed into forwardOf and also receives its result.
        ui.forwarding = forwardOf(
            messageContents,
            peerName,
            ui,
            m,
        )
    }
}
