package com.zenmerex.app.core.model

/**
 * Media references in message text and file names: their kind and MIME type by extension, the
 * paths that markdown images and links name, and where a relative path lands on the computer.
 */
object MediaRefs {
    /** Image extensions. */
    val IMAGE = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif", "svg", "avif")

    private val VIDEO = setOf("mp4", "mov", "webm", "mkv", "m4v", "avi", "3gp")

    private val MIME = mapOf(
        "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif",
        "webp" to "image/webp", "bmp" to "image/bmp", "heic" to "image/heic", "heif" to "image/heif",
        "svg" to "image/svg+xml", "avif" to "image/avif",
        "mp4" to "video/mp4", "m4v" to "video/mp4", "mov" to "video/quicktime", "webm" to "video/webm",
        "mkv" to "video/x-matroska", "avi" to "video/x-msvideo", "3gp" to "video/3gpp",
        "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "ogg" to "audio/ogg", "opus" to "audio/ogg",
        "wav" to "audio/wav", "flac" to "audio/flac", "aac" to "audio/aac",
        "pdf" to "application/pdf", "md" to "text/markdown", "markdown" to "text/markdown",
        "txt" to "text/plain", "log" to "text/plain", "csv" to "text/csv", "json" to "application/json",
        "html" to "text/html", "htm" to "text/html", "zip" to "application/zip",
    )

    /** Markdown images and links: `![alt](path)` and `[text](path)`, an optional title after the path. */
    private val LINK = Regex("""!?\[[^\]]*]\(\s*<?([^)\s>]+)>?(?:\s+"[^"]*")?\s*\)""")

    /** The lower-case extension of [name]'s last segment, or "" without one. */
    fun ext(name: String): String =
        name.substringAfterLast('/').substringAfterLast('.', "").lowercase()

    /** The MIME type by extension; `application/octet-stream` when it is not known. */
    fun mime(name: String): String = MIME[ext(name)] ?: "application/octet-stream"

    fun kind(name: String): FileKind = when (ext(name)) {
        in IMAGE -> FileKind.Image
        in VIDEO -> FileKind.Video
        "pdf" -> FileKind.Pdf
        "md", "markdown" -> FileKind.Markdown
        "txt", "log", "csv", "json" -> FileKind.Text
        else -> FileKind.Other
    }

    fun isVideo(name: String, mime: String?): Boolean =
        mime?.lowercase()?.startsWith("video/") == true || ext(name) in VIDEO

    /** A round video note, as the recorder names it: `video_note_<time>.mp4`. */
    fun isRound(name: String): Boolean =
        name.substringAfterLast('/').startsWith("video_note_") && ext(name) in VIDEO

    /** The paths that the markdown images and links of [text] name, in order; web links left out. */
    fun extract(text: String): List<String> = LINK.findAll(text).mapNotNull { m ->
        val raw = m.groupValues[1]
        when {
            raw.startsWith("file://", ignoreCase = true) -> raw.substring(7)
            raw.contains("://") || raw.startsWith("#") || raw.startsWith("mailto:", ignoreCase = true) -> null
            else -> raw
        }
    }.toList()

    /**
     * [raw] as an absolute path on the computer: `~/` under [home], a relative path under [cwd].
     * `null` when it can't be placed (relative with no [cwd], `~` with no [home], a web link).
     */
    fun resolve(raw: String, cwd: String?, home: String?): String? {
        val p = raw.trim().removePrefix("file://")
        return when {
            p.isEmpty() || p.contains("://") -> null
            p.startsWith("/") -> normalize(p)
            p == "~" || p.startsWith("~/") -> home?.let { normalize(it.trimEnd('/') + p.removePrefix("~")) }
            else -> cwd?.let { normalize(it.trimEnd('/') + "/" + p.removePrefix("./")) }
        }
    }

    /** The path of a file the agent sent by reference: a markdown image or link, or a bare path. */
    fun outgoingPath(ref: String, cwd: String?): String? {
        val raw = extract(ref).firstOrNull() ?: ref.trim()
        return resolve(raw, cwd, null)
    }

    /** Media an assistant keeps for itself: files under its own folder ([com.zenmerex.app.core.assistants.Assistants.ROOT]). */
    fun assistantPrivate(name: String, path: String?): Boolean {
        val p = path ?: return false
        return p.contains("/ZenmeRex/assistants/") || p.startsWith("ZenmeRex/assistants/")
    }

    /** Drops `.` segments and folds `..` ones. */
    private fun normalize(path: String): String {
        val out = ArrayDeque<String>()
        for (seg in path.split('/')) when (seg) {
            "", "." -> {}
            ".." -> out.removeLastOrNull()
            else -> out.addLast(seg)
        }
        return "/" + out.joinToString("/")
    }
}
