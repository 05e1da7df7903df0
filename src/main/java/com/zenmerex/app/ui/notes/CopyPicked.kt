package com.zenmerex.app.ui.notes

import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource
import java.io.File

/** Copies a picked file into the spool file. */
private fun copyPicked(source: AttachmentSource, spool: File): AttachmentDraft =
    source.copyInto(spool)
