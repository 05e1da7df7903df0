/*
 * Turns a session id into a call to openForwardSource with the client, scope, both open callbacks
 * and the snackbar held here, so the caller needs only the id.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

private class OpenForwardSourceAction(
	private val client: HappierClient?,
	private val scope: CoroutineScope,
	private val openChatById: (String) -> Unit,
	private val onOpenSession: (String) -> Unit,
	private val snackbar: SnackbarHostState,
) : (String) -> Unit {
	override fun invoke(sid: String) {
		openForwardSource(
			client,
			scope,
			openChatById,
			onOpenSession,
			snackbar,
			sid,
		)
	}
}
