/*
 * Opens the session behind an inbox failure by passing the failure's session id to onOpen.
 */
package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.inbox.InboxModel

class OpenFailureSessionAction(private val onOpen: (String) -> Unit, private val f: InboxModel.Failure) : () -> Unit {
    override fun invoke() = onOpen(f.session.id)
}
