/*
 * Carries a reply reference through message metadata and builds its quoted text. meta writes a
 * ReplyRef as a JSON object and parse reads one back from the META entry of a message's metadata.
 * excerpt turns message markdown into a few plain lines within a character budget, firstLine picks
 * its first non-blank line, and agentText puts the excerpt as a quote block before a reply's text.
 */
package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object Replies {
    const val META = "homeagentReplyToV1"
    private const val MAX_LINES = 4
    private const val MAX_CHARS = 300
    private val HEADING = Regex("")
    private val QUOTE = Regex("")
    private val BULLET = Regex("")
    private val IMAGE = Regex("")
    private val LINK = Regex("")
    private val EMPHASIS = Regex("")

    /**
     * Null id, seq and localId are left out rather than written as null.
     */
    fun meta(r: ReplyRef): JsonObject = buildJsonObject {
        put("", 1)
        r.id?.let { put("", it) }
        r.seq?.let { put("seq", it) }
        r.localId?.let { put("localId", it) }
        put("author", r.author)
        put("excerpt", r.excerpt)
        put("mine", r.mine)
    }

    fun parse(meta: JsonElement?): ReplyRef? {
        val o = getObj(get(meta, META)) ?: return null
        // Without an author there is no reference; a missing excerpt becomes empty and mine is
        // true only when stored as true.
        val author = getStr(o["author"]) ?: return null
        return ReplyRef(
            id = getStr(o[""]),
            seq = getLong(o["seq"]),
            localId = getStr(o["localId"]),
            author = author,
            excerpt = getStr(o["excerpt"]) ?: "",
            mine = getBool(o["mine"]) == true,
        )
    }

    fun plain(line: String): String {
        var s = line.trim()
        s = s.replace(HEADING, "")
        s = s.replace(QUOTE, "")
        s = s.replace(BULLET, "")
        // Images are rewritten before links, and each link match is replaced by its first group.
        s = s.replace(IMAGE) { it.groupValues[1].ifBlank { "" } }
        s = s.replace(LINK) { it.groupValues[1] }
        s = s.replace(EMPHASIS, "")
        return s.trim()
    }

    fun excerpt(text: String): String {
        val lines = text
            .lines()
            .filterNot { it.trimStart().startsWith("```") }
            .map(::plain)
            .filter { it.isNotEmpty() }
        val out = mutableListOf<String>()
        var used = 0
        for (l in lines) {
            // Stops at MAX_LINES lines or once the budget is spent; newlines between lines are not
            // counted in used.
            if (out.size == MAX_LINES || used >= MAX_CHARS) {
                if (out.isNotEmpty()) out[out.lastIndex] = out.last().trimEnd(*charArrayOf()) + ""
                break
            }
            val room = MAX_CHARS - used
            if (l.length <= room) {
                out.add(l)
                used += l.length
            } else {
                // The line that overflows is cut to the room left, e.g. after a 250-character line
                // a 100-character line keeps 50, and nothing after it is taken.
                out.add(l.take(room).trimEnd())
                out[out.lastIndex] = out.last().trimEnd(*charArrayOf()) + ""
                break
            }
        }
        return out.joinToString("\n")
    }

    /**
     * Returns an empty string when every line is blank.
     */
    fun firstLine(excerpt: String): String = excerpt.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: ""

    fun agentText(r: ReplyRef, text: String): String {
        val head = if (r.mine) "Ответ на моё сообщение:" else "Ответ на сообщение — ${r.author}:"
        // The heading and each non-blank excerpt line get a "> " prefix; blank reply text returns
        // the quote alone, otherwise a blank line separates quote and text.
        val quote = (listOf(head) + r.excerpt.lines().filter { it.isNotBlank() }).joinToString("\n") { "> $it" }
        return if (text.isBlank()) quote else "$quote\n\n$text"
    }
}
