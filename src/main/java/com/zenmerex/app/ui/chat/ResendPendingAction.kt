package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

/**
 * Runs RetryBlockedPending for its item through controller.act, with the message "Отправлено
 * снова".
 */
internal class ResendPendingAction(
  private val controller: ChatController,
  private val p: PendingItem,
) : () -> Unit {
  override fun invoke() {
    controller.act("Отправлено снова", RetryBlockedPending(p))
  }
}
