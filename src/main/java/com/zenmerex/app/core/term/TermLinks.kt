package com.zenmerex.app.core.term

/**
 * Picks URLs out of terminal output.
 *
 * A match starts where a URL starts (`http://` or `https://`) and runs over URL characters.
 * When it reaches the right-hand edge of its row, the emulator wrapped it, so the following
 * rows are stitched on as long as they consist of URL characters only.
 */
object TermLinks {

    private val START = Regex("https?://")

    /** Characters allowed inside a URL. Everything else ends the match. */
    private val LINK_CHARS = Regex("[A-Za-z0-9\\-._~:/?#\\[\\]@!\$&'()*+,;=%]+")

    /**
     * @param lines the emulator's rows, top to bottom. Each element is one emulator row.
     * @param cols the terminal width, used only to recognise a row that ran off the right edge.
     */
    fun find(lines: List<String>, cols: Int): List<String> {
        val urls = mutableListOf<String>()
        var i = 0
        while (i < lines.size) {
            val start = lines[i]
            var next = i + 1
            var from = 0
            while (true) {
                val at = START.find(start, from) ?: break
                val raw = LINK_CHARS.matchAt(start, at.range.first)?.value ?: break
                // While it reaches the edge, it wrapped. Stitch the continuation rows on.
                var url = raw
                var end = at.range.first + raw.length
                var row = i
                // A match ending within two columns of the right edge counts as wrapped. For
                // example, with cols 80, any end index of 78 or more.
                while (end >= cols - 2 && row + 1 < lines.size) {
                    val line = lines[row + 1]
                    val piece = line.trim()
                    // A continuation row must consist entirely of URL characters once trimmed,
                    // otherwise stitching stops.
                    if (piece.isEmpty() || !LINK_CHARS.matches(piece)) break
                    url += piece
                    // From here on the edge test uses the continuation row's own trimmed length,
                    // so a row that also fills the width keeps stitching.
                    end = line.trimEnd().length
                    row++
                }
                // Trailing punctuation that usually closes a sentence or bracket is not kept as
                // part of the URL.
                urls += url.trimEnd('.', ',', ')', ']', '\'', '"')
                from = at.range.first + raw.length
                // Skip the stitched rows so their pieces are not scanned again as separate
                // matches.
                if (row > i) {               // its continuation rows are part of it
                    next = row + 1
                    break
                }
            }
            i = next
        }
        // distinct keeps the order in which URLs were first seen.
        return urls.distinct()
    }

    /**
     * Auto-expand an address the user tapped.
     *
     * A tap on a wrapped URL may capture only the part on one row; this returns the longest
     * URL on screen that starts with the tapped text, or the text itself when there is none.
     */
    fun complete(url: String, screen: TermScreen?): String {
        val screen = screen ?: return url
        val candidates = find(
            screen.lines.indices.map { screen.text(it) },
            screen.cols,
        )
        // Returns the tapped text unchanged when no URL on screen starts with it.
        return candidates.filter { it.startsWith(url) }.maxByOrNull { it.length } ?: url
    }

    /**
     * Returns [text] trimmed when it is a loopback URL — `http(s)://` to `127.0.0.1`,
     * `localhost` or `[::1]`, with optional port and path — else null.
     */
    private val LOOPBACK =
        Regex("""^https?://(127\.0\.0\.1|localhost|\[::1])(:\d+)?(/\S*)?$""", RegexOption.IGNORE_CASE)

    fun loopback(text: String): String? = text.trim().takeIf { LOOPBACK.matches(it) }
}
