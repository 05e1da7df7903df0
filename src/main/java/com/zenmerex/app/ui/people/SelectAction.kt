/*
 * When run, this replaces the UI's selection with a set that holds only this message's id.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People
import kotlin.collections.setOf

private class SelectAction(
    private val ui: PeopleChatUi,
    private val m: People.Message,
) : () -> Unit {
    override fun invoke() {
        ui.selecting = setOf(m.id)
    }
}
