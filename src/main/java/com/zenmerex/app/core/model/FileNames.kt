/*
 * Turns arbitrary names into attachment filenames. Disallowed characters are replaced, and an
 * extension from the MIME type is appended unless the name already has that one or a recognised
 * one. Overlong names are shortened while keeping the extension.
 */
package com.zenmerex.app.core.model

object FileNames {
    private val KNOWN = listOf(
        "jpg", "jpeg", "png", "gif", "", "bmp", "heic", "heif", "", "", "", "", "mkv",
        "", "pdf", "", "csv", "html", "json", "xml", "zip", "epub", "", "doc", "", "", "", "",
        "", "", "",
    )
    private val OWN = mapOf(
        "text/plain" to "txt", "audio/mp4" to "", "audio/x-m4a" to "",
        "audio/aac" to "", "audio/mpeg" to "", "audio/ogg" to "ogg",
        "audio/opus" to "opus", "audio/wav" to "wav", "audio/x-wav" to "wav", "" to "weba",
    )

    /**
     * Characters are replaced before the cut, so "a/b?.txt" becomes "a_b_.txt" and then at most
     * limit characters remain.
     */
    fun safe(name: String, keep: String = "._ -", limit: Int = 120, instead: Char = '_'): String =
        name.map { if (it.isLetterOrDigit() || it in keep) it else instead }.joinToString("")
            .take(limit)

    fun forAttachment(name: String, mime: String?, limit: Int = 120): String =
        withExtension(safe(name.trim(), limit = Int.MAX_VALUE).trimEnd(), mime, limit)

    fun withExtension(name: String, mime: String?, limit: Int = 120): String {
        val base = name.trimEnd().ifEmpty { "file" }
        val want = extFor(mime)
        val have = MediaRefs.ext(base)
        // An existing extension is kept when MediaRefs recognises it or when it is one of OWN's
        // values.
        val trusted = have.isNotEmpty() && (
            MediaRefs.mime(base) != "application/octet-stream" || have in OWN.values
        )
        val named = if (want == null || have == want || trusted) base else "$base.$want"
        if (named.length <= limit) return named
        val ext = MediaRefs.ext(named)
        if (ext.isEmpty() || ext.length >= limit - 1) return named.take(limit)
        // Shortens the stem, not the extension: with limit 10, "abcdefghij.pdf" becomes
        // "abcdef.pdf".
        return named.dropLast(ext.length + 1).take(limit - ext.length - 1) + "." + ext
    }

    fun extFor(mime: String?): String? {
        val m = mime?.substringBefore(';')?.trim()?.lowercase() ?: return null
        if (m.isEmpty() || m == "application/octet-stream") return null
        OWN[m]?.let { return it }
        return KNOWN.firstOrNull { MediaRefs.mime("" + it) == m }
    }
}
