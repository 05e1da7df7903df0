/*
 * Re-edits a user item: its text goes to editAgain first, then any reply reference goes to
 * replyTo.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatItem

private class EditAgainAction(
	private val controller: ChatController,
	private val item: ChatItem,
) : () -> Unit {
	override fun invoke() {
		// The item must be a ChatItem.User, or this cast throws.
		controller.editAgain((item as ChatItem.User).text)
		item.replyTo?.let {
			controller.replyTo(it)
		}
	}
}
