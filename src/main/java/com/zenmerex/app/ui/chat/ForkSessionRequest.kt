/*
 * A click hands controller.act a ForkSessionAction, which forks the session at sq and then opens
 * the fork.
 */
package com.zenmerex.app.ui.chat

private class ForkSessionRequest(
	private val controller: ChatController,
	private val onOpenSession: (String) -> Unit,
	private val sq: Long,
) : () -> Unit {
	override fun invoke() {
		controller.act(
			"",
			ForkSessionAction(
				onOpenSession,
				sq,
			),
		)
	}
}
