/*
 * Callback that toggles one message in the live ui.selecting set, or shows a notice for forged
 * messages.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

internal class ToggleSelectionOrNull(
    private val forged: Set<String>,
    private val m: People.Message,
    private val ui: PeopleChatUi,
    private val notForwarded: String,
) : () -> Unit {
    override fun invoke() {
        // When no selection is active, ui.selecting stays null, so this callback can never start
        // selection mode.
        if (m.id in forged) ui.notice = notForwarded else ui.selecting =
            ui.selecting?.let { if (m.id in it) it - m.id else it + m.id }
    }
}
