/*
 * Holds one shared-media row tied to a message, with a file format derived from its attachment.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.AttachmentDescriptor
import com.zenmerex.app.core.contracts.MessageRef
import java.util.Locale

data class SharedMediaEntry(
    val id: String,
    val messageKey: String,
    val message: MessageRef,
    val at: Long,
    val seq: Long,
    val tab: SharedMediaTab,
    val name: String,
    val caption: String,
    val attachment: AttachmentDescriptor? = null,
    val url: String? = null,
    val durationMs: Long? = null,
    val video: Boolean = false,
    val mine: Boolean = false,
) {
    // Lowercase file extension of the attachment, or empty when there is none.
    val format: String
        get() = attachment?.let {
            // Example: a resolved name "Report.PDF" gives "pdf"; a name with no dot gives empty.
            FileNames.withExtension(it.name, it.mimeType)
                .substringAfterLast('.', "")
                .lowercase(Locale.ROOT)
        }.orEmpty()
}
