package com.zenmerex.app.ui.chat

/** Поставить на паузу по id. */
internal class PauseAction(private val controller: ChatController, private val id: String) : (() -> Unit
) {
    override fun invoke() = pause()

    private fun pause() {
        // Captured id is forwarded unchanged; each invoke repeats the call.
        controller.pause(id)
    }
}
