/*
 * Turns a JSON metadata element into a list of media rows, and maps a row's path to a location
 * inside its category's upload folder. parse reads descriptors under two fields and keeps only
 * those whose kind is "session_media.v1". It builds rows from each descriptor's media and
 * unavailable arrays, and rows with a bad path or taken from the unavailable array get a NotFound
 * failure. parse and artifactPayloadPath both use validPath, so a path rejected during parsing is
 * stored as null and later yields no payload path.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.ActionFailure
import com.zenmerex.app.core.contracts.ActionFailureKind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Parses the `session_media.v1` happier-meta payload into image/file rows.
data class SessionMedia(
    val id: String,
    val name: String,
    val path: String?,
    val mimeType: String?,
    val sizeBytes: Long?,
    val category: String?,
    val origin: JsonObject? = null,
    val unavailable: ActionFailure? = null,
) {
    /**
     * Session upload-root-relative artifact payload path for this exact media item.
     */
    fun artifactPayloadPath(): String? {
        // The path is checked again because instances built outside parse may hold any path.
        val safePath = path?.takeIf(::validPath) ?: return null
        // Only these three categories have a folder; any other category, or null, gives null.
        val prefix = when (category) {
            "attachment" -> ".happier/uploads/messages/"
            "tool-artifact" -> ".happier/uploads/artifacts/"
            "generated" -> ".happier/uploads/generated/"
            else -> return null
        }
        // Example: category "generated" with path ".happier/uploads/generated/a/b.png" gives
        // "a/b.png", while an attachment path outside messages/ gives null.
        return safePath.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)
    }

    companion object {
        // Relative paths only, with no blank or dot-only segments.
        fun validPath(path: String): Boolean =
            path.isNotBlank() &&
                !RemotePath.isAbsolute(path) &&
                !path.contains('\\') &&
                !path.contains(':') &&
                !path.contains('\u0000') &&
                path.split('/').none { it.isBlank() || it.trimEnd('.').isEmpty() }

        /**
         * Rows come out in field order, and within each field media rows come before unavailable
         * rows.
         */
        fun parse(meta: JsonElement?): List<SessionMedia> {
            val media = mutableListOf<SessionMedia>()
            for (field in listOf("happier", "happierMedia")) {
                val descriptor = meta?.get(field)
                if (descriptor?.get("kind")?.str != "session_media.v1") continue
                val payload = descriptor["payload"]
                // Each array is cut to 64 entries per field, so at most 256 rows exist before
                // duplicates are removed.
                payload?.get("media")?.arr.orEmpty().take(64).forEachIndexed { index, value ->
                    val path = value["path"]?.str
                    // The fallback id includes the field and index so missing ids stay distinct:
                    // the third item under happierMedia gets "invalid-happierMedia-2".
                    val id = value["id"]?.str?.takeIf { it.isNotBlank() } ?: "invalid-$field-$index"
                    val name = value["name"]?.str?.takeIf { it.isNotBlank() } ?: ""
                    // A bad path still yields a row, with path null and a failure attached.
                    val pathInvalid = path == null || !validPath(path)
                    media += SessionMedia(
                        id = id,
                        name = name,
                        path = path?.takeIf(::validPath),
                        mimeType = value["mimeType"]?.str,
                        sizeBytes = value["sizeBytes"].long,
                        category = value["category"]?.str,
                        origin = value["origin"].obj,
                        unavailable = ActionFailure(
                            kind = ActionFailureKind.NotFound,
                            message = "Файл недоступен: $name",
                        ).takeIf { pathInvalid },
                    )
                }
                payload?.get("unavailable")?.arr.orEmpty().take(64).forEachIndexed { index, value ->
                    val id = value["id"]?.str ?: "unavailable-$field-$index"
                    media += SessionMedia(
                        id = id,
                        name = "",
                        path = null,
                        mimeType = null,
                        sizeBytes = null,
                        category = value["category"]?.str,
                        origin = null,
                        unavailable = ActionFailure(
                            kind = ActionFailureKind.NotFound,
                            message = "Не удалось получить изображение",
                        ),
                    )
                }
            }
            // The first row per id is kept, so happier wins over happierMedia, and within a field
            // a media row wins over an unavailable row.
            return media.distinctBy { it.id }
        }
    }
}
