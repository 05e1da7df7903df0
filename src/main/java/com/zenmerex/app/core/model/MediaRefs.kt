package com.zenmerex.app.core.model

import java.net.URLDecoder

/** File references in message text: kinds and MIME types by extension, and paths on the computer. */
object MediaRefs {
    val IMAGE = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif", "svg")
    private val VIDEO = setOf("mp4", "mov", "webm", "mkv", "m4v", "3gp", "avi")
    private val MARKDOWN = setOf("md", "markdown")
    private val TEXT = setOf("txt", "log", "csv", "json", "xml", "yaml", "yml", "toml", "ini", "html", "css",
        "js", "ts", "kt", "java", "py", "sh", "c", "h", "cpp", "go", "rs", "swift", "sql")
    private val MIME = mapOf(
        "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif",
        "webp" to "image/webp", "bmp" to "image/bmp", "heic" to "image/heic", "heif" to "image/heif",
        "svg" to "image/svg+xml", "mp4" to "video/mp4", "m4v" to "video/mp4", "mov" to "video/quicktime",
        "webm" to "video/webm", "mkv" to "video/x-matroska", "3gp" to "video/3gpp", "avi" to "video/x-msvideo",
        "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac", "ogg" to "audio/ogg",
        "opus" to "audio/opus", "wav" to "audio/wav", "weba" to "audio/webm", "pdf" to "application/pdf",
        "md" to "text/markdown", "markdown" to "text/markdown", "txt" to "text/plain", "log" to "text/plain",
        "csv" to "text/csv", "html" to "text/html", "json" to "application/json", "xml" to "application/xml",
        "zip" to "application/zip", "epub" to "application/epub+zip", "doc" to "application/msword",
    )
    /** Round video notes are recorded as video_note_<time>.mp4. */
    private const val ROUND_PREFIX = "video_note_"
    /** The assistant keeps its own notes in this folder of its workspace. */
    private const val PRIVATE_DIR = "memory"
    private val link = Regex("""(!?)\[[^\]]*]\(\s*<?([^)\s>]+)>?(?:\s+"[^"]*")?\s*\)""")

    fun ext(name: String): String {
        val last = name.substringAfterLast('/').substringAfterLast('\\')
        return if ('.' in last) last.substringAfterLast('.').lowercase() else ""
    }

    fun mime(name: String): String = MIME[ext(name)] ?: "application/octet-stream"

    fun kind(name: String): FileKind = when (val e = ext(name)) {
        in IMAGE -> FileKind.Image
        in VIDEO -> FileKind.Video
        "pdf" -> FileKind.Pdf
        in MARKDOWN -> FileKind.Markdown
        in TEXT -> FileKind.Text
        else -> FileKind.Other
    }

    fun isVideo(name: String, mime: String? = null): Boolean =
        mime?.startsWith("video/") == true || kind(name) == FileKind.Video

    fun isRound(name: String): Boolean =
        name.substringAfterLast('/').startsWith(ROUND_PREFIX) && ext(name) in VIDEO

    /** References in [text]: every image target, and link targets that name a local file. */
    fun extract(text: String): List<String> = link.findAll(text).mapNotNull { m ->
        val target = m.groupValues[2]
        val image = m.groupValues[1].isNotEmpty()
        when {
            image -> target
            web(target) || target.startsWith("#") || target.startsWith("mailto:") -> null
            ext(target).isNotEmpty() -> target
            else -> null
        }
    }.distinct().toList()

    /** The path on the computer that [raw] names, relative ones taken from [cwd]; null for web links. */
    fun resolve(raw: String, cwd: String?, home: String?): String? {
        var p = raw.trim().removePrefix("file://")
        if (p.isEmpty() || web(p)) return null
        if ('%' in p) p = runCatching { URLDecoder.decode(p.replace("+", "%2B"), "UTF-8") }.getOrDefault(p)
        return when {
            p == "~" || p.startsWith("~/") -> home?.let { RemotePath.join(it, p.removePrefix("~").trimStart('/')) }
            RemotePath.isAbsolute(p) -> RemotePath.norm(p)
            cwd != null -> RemotePath.join(cwd, p.removePrefix("./"))
            else -> null
        }
    }

    /** The path of a file the agent sends out by [ref]: a reference to a file, resolved against [cwd]. */
    fun outgoingPath(ref: String, cwd: String?): String? =
        resolve(ref, cwd, null)?.takeIf { ext(it).isNotEmpty() }

    /** Media kept in the assistant's own notes folder, which agent messages do not show. */
    fun assistantPrivate(name: String, path: String?): Boolean {
        val parts = (path ?: name).replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
        return parts.size > 1 && parts.dropLast(1).contains(PRIVATE_DIR)
    }

    private fun web(p: String) = p.startsWith("http://") || p.startsWith("https://") || p.startsWith("data:")
}
