/*
 * Builds each note's click handler through noteAction, using the session, machines state, screen
 * UI and open-session callback captured once when the factory is built.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo

internal class NoteActionFactory(
	private val session: SessionInfo?,
	private val machines: State<Map<String, MachineInfo>>,
	private val ui: ChatScreenUi,
	private val onOpenSession: (String) -> Unit,
) : (ChatItem.Note) -> () -> Unit {
	override fun invoke(note: ChatItem.Note): () -> Unit =
		noteAction(
			session,
			machines,
			ui,
			onOpenSession,
			note,
		)
}
