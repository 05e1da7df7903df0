package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

private class WorkspaceOpenAction(
	private val workspaceOpen: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		// Only sets the flag; repeated calls leave it true, never toggling.
		workspaceOpen.value = true
	}
}

/** What a turn summary's chip does: opens the chat's workspace. */
internal fun workspaceToggle(workspaceOpen: MutableState<Boolean>): () -> Unit = WorkspaceOpenAction(workspaceOpen)
