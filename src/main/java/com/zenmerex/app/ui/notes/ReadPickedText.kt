package com.zenmerex.app.ui.notes

import com.zenmerex.app.ui.chat.AttachmentDraft
import kotlin.io.readText

/** Reads the spooled copy of a pick as text. */
internal fun readPickedText(draft: AttachmentDraft): String = draft.file.readText()
