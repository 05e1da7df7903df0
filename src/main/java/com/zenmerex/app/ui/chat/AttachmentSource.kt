package com.zenmerex.app.ui.chat

import java.io.File

/**
 * As a fun interface, a lambda supplies copyInto, and release keeps its no-op default.
 */
fun interface AttachmentSource {
    /** Copy the selected content into [spool] and describe it as a draft. */
    fun copyInto(spool: File): AttachmentDraft
    /** Release anything held for this source; nothing by default. */
    fun release() {}
}
