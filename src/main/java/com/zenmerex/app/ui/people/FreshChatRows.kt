package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.ChatTails

/**
 * Снимок строк чата из кэша — но только если снимок ещё актуален (по seq, updatedAt и
 * счётчику удалений). Иначе null.
 */
suspend fun freshChatRows(tails: ChatTails, info: SessionInfo, deletes: Long): List<RawMessage>? {
    val cached = tails.rows(info.id)
    // Cached rows alone are not enough: a stale seq, updatedAt or delete count yields null.
    return if (cached != null && tails.fresh(info.id, info.seq, info.updatedAt, deletes)) cached else null
}
