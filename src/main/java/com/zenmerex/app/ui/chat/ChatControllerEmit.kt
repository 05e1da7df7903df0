/*
 * Adapts ChatController.emit to a plain (String) -> Unit function value.
 */
package com.zenmerex.app.ui.chat

internal class ChatControllerEmit(
  private val controller: ChatController,
) : (String) -> Unit {
  override fun invoke(msg: String) = controller.emit(msg)
}
