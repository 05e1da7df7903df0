package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

private class ForkSessionAction(
	private val onOpenSession: (String) -> Unit,
	private val sq: Long,
) : suspend (HappierClient, String) -> Unit {
	// Forks the session at the given sequence and opens the new one.
	override suspend fun invoke(client: HappierClient, sid: String) {
		val forkedId = client.forkSession(sid, sq)
		// Opens the fork only after forkSession returns; if it throws, nothing opens.
		onOpenSession(forkedId)
	}
}
