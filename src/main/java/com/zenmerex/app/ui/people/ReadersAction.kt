/*
 * When run, this sets the UI's readersOf field to this message.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

private class ReadersAction(
    private val ui: PeopleChatUi,
    private val m: People.Message,
) : () -> Unit {
    override fun invoke() {
        ui.readersOf = m
    }
}
