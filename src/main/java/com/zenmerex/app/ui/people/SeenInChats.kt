package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * Пересборка «Видел в чатах»: запись чата берётся из прежней, пока совпадают seq и person, иначе
 * считается заново; чаты, которых нет в [peers], пропадают.
 */
internal fun seenInChats(
    peers: List<Pair<SessionInfo, String>>,
    before: Map<String, ChatSeen>,
    client: HappierClient,
): Map<String, ChatSeen> = peers.associate { (chat, person) ->
    val cached = before[chat.id]
    // Recompute when the chat is new, its seq changed, or the person changed; otherwise reuse the
    // old entry without calling the client.
    chat.id to if (cached == null || cached.seq != chat.seq || cached.person != person) {
        ChatSeen(chat.seq, person, lastSeenIn(client, chat, person))
    } else {
        cached
    }
}
