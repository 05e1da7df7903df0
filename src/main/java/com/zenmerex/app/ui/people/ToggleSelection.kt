/*
 * Callback that toggles one message in the selection, using the chosen flag and the selection set
 * captured when it was built.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

internal class ToggleSelection(
    private val forged: Set<String>,
    private val m: People.Message,
    private val ui: PeopleChatUi,
    private val notForwarded: String,
    private val chosen: Boolean,
    private val choosing: Set<String>,
) : () -> Unit {
    override fun invoke() {
        // A forged message is never selected; it shows the notForwarded notice instead. Otherwise
        // its id is removed if chosen, or added if not.
        if (m.id in forged) ui.notice = notForwarded else ui.selecting =
            if (chosen) choosing - m.id else choosing + m.id
    }
}
