/*
 * Collects attachment references from message metadata JSON into one flat, deduplicated list. It
 * reads the happier key first and the happierAttachments key second.
 */
package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement

/** Aus `metaData.happier` extrahiertes Anhang-Objekt. */
data class AttachmentRef(
    val name: String,
    val path: String?,
    val mimeType: String?,
    val sizeBytes: Long?,
    val localPath: String? = null,
) {
    companion object {
        /** Extrahiert Anhänge aus den `happier`- und `happierAttachments`-Objekten in metaData. */
        fun parse(meta: JsonElement?): List<AttachmentRef> {
            val out = mutableListOf<AttachmentRef>()
            val candidates = listOf(get(meta, "happier"), get(meta, "happierAttachments"))
            for (happier in candidates) {
                // Any other kind, or a missing one, skips that whole candidate.
                if (getStr(get(happier, "kind")) != "attachments.v1") continue
                for (a in getArr(get(get(happier, "payload"), "attachments")) ?: emptyList()) {
                    // Entries without a name are dropped. The other fields may stay null, and
                    // localPath is never set here.
                    val name = getStr(get(a, "name")) ?: continue
                    out += AttachmentRef(
                        name = name,
                        path = getStr(get(a, "path")),
                        mimeType = getStr(get(a, "mimeType")),
                        sizeBytes = getLong(get(a, "sizeBytes")),
                    )
                }
            }
            // Keeps the first of any duplicates, so a happier entry wins over an equal one from
            // happierAttachments.
            return out.distinctBy { it.path to it.name }
        }
    }
}
