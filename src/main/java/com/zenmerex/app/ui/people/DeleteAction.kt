/*
 * Running it puts this message in the UI's deleting field.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

private class DeleteAction(
    private val ui: PeopleChatUi,
    private val m: People.Message,
) : () -> Unit {
    override fun invoke() {
        ui.deleting = m
    }
}
