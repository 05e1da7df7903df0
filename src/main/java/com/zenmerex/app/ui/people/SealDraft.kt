package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentDraft

/**
 * Adapter to the chat attachment seal machinery: seals a draft into a chat.
 */
internal suspend fun sealDraft(
    client: HappierClient,
    chatId: String,
    caption: String,
    d: AttachmentDraft,
    onProgress: (Long, Long) -> Unit,
): PeopleFiles.Ref? = sealIntoChat(
    client,
    chatId,
    d.file,
    d.name,
    d.mimeType,
    caption,
    d.asFile,
    d.id,
    onProgress,
)
