package com.zenmerex.app.core.phone

import com.zenmerex.app.core.crypto.HJson
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Progress log of phone actions: one [Entry] per id (newest first), one [Line] per update, with JSON encode/decode. */
object PhoneLog {
    data class Entry(val id: String, val at: Long, val title: String, val lines: List<Line>)
    data class Line(val at: Long, val text: String)

    /** Caps on the number of entries and the lines kept per entry. */
    const val MAX_ENTRIES = 20
    const val MAX_LINES = 40

    /**
     * An existing id keeps its first at and title, so later updates neither move it in the order
     * nor rename it. A new entry older than the 20 newest is dropped at once.
     */
    fun add(log: List<Entry>, id: String, title: String, at: Long, text: String): List<Entry> {
        // Text longer than 400 characters is cut to its first 400.
        val line = Line(at, text.take(400))
        val e = log.firstOrNull { it.id == id }?.let {
            val lines = it.lines + line
            // Keep the first line (what it was) + the most recent ones when it grows huge.
            it.copy(lines = if (lines.size > MAX_LINES) lines.take(1) + lines.takeLast(MAX_LINES - 1) else lines)
        } ?: Entry(id, at, title, listOf(line))
        // Newest first (a same-id update stays in one grouped Entry), capped.
        return (listOf(e) + log.filter { it.id != id }).sortedByDescending { it.at }.take(MAX_ENTRIES)
    }

    /** Plain-text form: the header lines, then one block per entry with its timestamped lines. */
    fun text(
        log: List<Entry>,
        header: List<String>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // The pattern has no year, so entries a year apart print the same.
        val day = DateTimeFormatter.ofPattern("dd.MM HH:mm:ss")
        val time = DateTimeFormatter.ofPattern("HH:mm:ss")
        return buildString {
            header.forEach { appendLine(it) }
            log.forEach { e ->
                appendLine()
                appendLine("${Instant.ofEpochMilli(e.at).atZone(zone).format(day)} ${e.title} (${e.id})")
                e.lines.forEach { appendLine("  ${Instant.ofEpochMilli(it.at).atZone(zone).format(time)} ${it.text}") }
            }
        }
    }

    // JSON form; any malformed input decodes to an empty log.
    fun encode(log: List<Entry>): String = JsonArray(log.map { e ->
        JsonObject(mapOf(
            "id" to JsonPrimitive(e.id), "at" to JsonPrimitive(e.at), "title" to JsonPrimitive(e.title),
            "lines" to JsonArray(e.lines.map { l -> JsonObject(mapOf("at" to JsonPrimitive(l.at), "t" to JsonPrimitive(l.text))) }),
        ))
    }).toString()

    fun decode(s: String?): List<Entry> {
        // Null input gives an empty log.
        s ?: return emptyList()
        // A missing key or wrong type in any one entry throws, which empties the whole log and not
        // just that entry.
        return runCatching {
            HJson.parseToJsonElement(s).jsonArray.map { el ->
                val o = el.jsonObject
                Entry(
                    o.getValue("id").jsonPrimitive.content, o.getValue("at").jsonPrimitive.long, o.getValue("title").jsonPrimitive.content,
                    o.getValue("lines").jsonArray.map { lo -> val l = lo.jsonObject; Line(l.getValue("at").jsonPrimitive.long, l.getValue("t").jsonPrimitive.content) },
                )
            }
        }.getOrDefault(emptyList())
    }
}
