/*
 * A no-argument callback that stores the captured sequence number in ui.confirmRollback when
 * invoked.
 */
package com.zenmerex.app.ui.chat

/** Запросить подтверждение отката. */
internal class ConfirmRollbackAction(private val ui: ChatScreenUi, private val sq: Long) : (() -> Unit
) {
    override fun invoke() = confirm()

    private fun confirm() {
        ui.confirmRollback = sq
    }
}
