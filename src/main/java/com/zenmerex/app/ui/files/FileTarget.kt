/*
 * Describes a file to open, either on this device or behind a media handle, and derives its coarse
 * kind, MIME type, gallery membership and save place. The companion helpers apply these rules to a
 * bare name and MIME. The instance properties feed them the handle's kind and MIME first, so a
 * media handle outranks an explicit MIME, which outranks the file name.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import java.io.File

/**
 * A file to open, identified by where it lives.
 *
 *   - [machineId] "local"     → a file on this phone ([path]/[localPath] is the file)
 *   - [media] non-null        → a media handle resolved through its repository
 */
data class FileTarget(
    val machineId: String,
    val path: String,
    val sessionId: String? = null,
    val name: String = path.substringAfterLast('/'),
    val sizeBytes: Long? = null,
    // The path on this device, set for local files.
    val localPath: String? = null,
    val note: String? = null,
    // Optional MIME the producer already knows.
    val mimeType: String? = null,
    // A media handle; its repository supplies the MIME type.
    val media: MediaBinding? = null,
    val cacheScope: String? = null,
    val cacheVersion: String? = null,
    // Origin and caption of a forward, carried as given.
    val from: String? = null,
    val caption: String? = null,
    // Optional display title.
    val title: String? = null,
) {
    /**
     * local sets both path and localPath to f.path and reads sizeBytes from disk once, when the
     * target is built.
     */
    companion object {
        /** A file on this device. */
        fun local(f: File, name: String = f.name, note: String? = null, mimeType: String? = null) = FileTarget(
            machineId = "local",
            path = f.path,
            name = name,
            sizeBytes = f.length(),
            localPath = f.path,
            note = note,
            mimeType = mimeType
        )

        /** Prefer the explicit MIME and fall back to the file name. */
        fun kindOf(name: String, mimeType: String?): FileKind = when {
            // Only image/ and video/ prefixes decide here; any other MIME, or null, falls to the
            // name, so "a.png" with "application/pdf" gets MediaRefs.kind("a.png").
            mimeType?.startsWith("image/") == true -> FileKind.Image
            mimeType?.startsWith("video/") == true -> FileKind.Video
            else -> MediaRefs.kind(name)
        }

        /**
         * A blank or generic octet-stream MIME counts as unknown, so "clip.mp4" with
         * "application/octet-stream" takes MediaRefs.mime("clip.mp4").
         */
        fun mimeOf(name: String, mimeType: String?): String = mimeType
            ?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
            ?: MediaRefs.mime(name)

        /**
         * Images qualify by kind and videos by MIME prefix, so a video named without a known
         * extension still qualifies when its MIME says video/.
         */
        fun toGallery(name: String, mimeType: String?): Boolean =
            kindOf(name, mimeType) == FileKind.Image || mimeOf(name, mimeType).startsWith("video/")

        fun phonePlace(name: String, mimeType: String?): String =
            PhoneSaves.place(kindOf(name, mimeType) == FileKind.Image, mimeOf(name, mimeType).startsWith("video/"))
    }

    /** The file's coarse class; a media handle's kind wins. */
    val kind: FileKind get() = when (media?.kind) {
        // The handle's attachment kind wins; any other kind, or no handle, falls back to kindOf.
        com.zenmerex.app.core.contracts.AttachmentKind.Image -> FileKind.Image
        com.zenmerex.app.core.contracts.AttachmentKind.Video -> FileKind.Video
        else -> kindOf(name, mimeType)
    }

    /** The MIME type, from the media repository if any, else from [mimeType] or the name. */
    val mime: String
        get() = media?.repository?.mimeType(media.handle) ?: mimeOf(name, mimeType)

    /** Whether the file belongs in the gallery (photos and videos). */
    val toGallery: Boolean get() = kind == FileKind.Image || toGallery(name, mime)

    /** Where a phone-save of this file lands. */
    val phonePlace: String get() = phonePlace(name, if (kind == FileKind.Image) "image/*" else mime)
}
