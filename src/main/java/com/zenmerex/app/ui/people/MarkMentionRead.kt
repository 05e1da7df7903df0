package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.flow.update

/** Снимает отметку упоминания с беседы, если у неё нет непрочитанного. */
internal suspend fun markMentionRead(mention: Boolean, unread: String?, client: HappierClient, info: SessionInfo) {
    // The mark stays while unread is non-null; update removes only this chat's id.
    if (mention && unread == null) client.mentionChats.update { it - info.id }
}
