package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource

import java.io.File

/** Копирует выбранные источники в spool и собирает из них черновики вложений; нечитаемые пропускаются. */
internal fun pickAttachments(
    spool: File,
    sources: List<AttachmentSource>,
    asFile: Boolean,
    ui: PeopleChatUi,
): List<AttachmentDraft> {
    // The spool directory must exist before any source is copied into it.
    spool.mkdirs()
    // A failing source only posts a notice and is dropped, so the result can be shorter than
    // sources.
    return sources.mapNotNull { source ->
        runCatching { source.copyInto(spool).copy(asFile = asFile) }
            .onFailure { ui.notice = "Не удалось прочитать файл: ${it.message}" }
            .getOrNull()
    }
}
