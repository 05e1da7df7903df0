/*
 * A callback that forwards the captured id to controller.restoreToComposer; it holds no other
 * state.
 */
package com.zenmerex.app.ui.chat

/** Восстановить в поле ввода. */
internal class RestoreToComposerAction(private val controller: ChatController, private val id: String) : (() -> Unit
) {
    override fun invoke() = restore()

    private fun restore() {
        controller.restoreToComposer(id)
    }
}
