/*
 * Wraps controller.dictationMachine() as a function, called again on every invoke.
 */
package com.zenmerex.app.ui.chat

internal class ChatControllerDictator(
    private val controller: ChatController,
) : () -> String {
    override fun invoke(): String = controller.dictationMachine()
}
