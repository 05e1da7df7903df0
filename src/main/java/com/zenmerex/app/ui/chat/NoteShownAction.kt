/*
 * Maps a note to the note shown through noteShown, passing the session id, session map and account
 * settings as State holders.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import kotlinx.serialization.json.JsonObject

internal class NoteShownAction(
	private val sessionId: State<String?>,
	private val sessions: State<Map<String, SessionInfo>>,
	private val accountSettings: State<JsonObject?>,
) : (ChatItem.Note) -> ChatItem.Note {
	override fun invoke(note: ChatItem.Note): ChatItem.Note =
		noteShown(
			sessionId,
			sessions,
			accountSettings,
			note,
		)
}
