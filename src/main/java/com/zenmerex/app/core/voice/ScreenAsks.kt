package com.zenmerex.app.core.voice

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/** The agent asking for a screen frame: an event (`zenmerex-screen`,
 *  {id, by, why?, screen?, region?}). Parse, validation and line text have no
 *  Android dependencies. */
object ScreenAsks {
    /** Event data.type of a capture ask. */
    const val EVENT = "zenmerex-screen"

    /** RPC name for delivering a screen image. */
    const val DELIVER_RPC = "zenmerex.screen.deliver"

    /** An ask older than this (ms) is stale. */
    const val MAX_AGE_MS = 300_000L

    data class Region(val x: Double, val y: Double, val w: Double, val h: Double)

    /** The agent's hint about what to look at — advisory only. */
    data class Look(val screen: Int? = null, val region: Region? = null)

    data class Ask(val id: String, val why: String?, val seq: Long, val createdAt: Long, val look: Look? = null)

    /** The body is a screen-capture event. */
    fun isAsk(body: JsonElement?): Boolean =
        getStr(get(get(body, "content"), "type")) == "event" &&
            getStr(get(get(get(body, "content"), "data"), "type")) == EVENT

    fun parse(row: RawMessage): Ask? {
        if (!isAsk(row.body)) return null
        if (getStr(get(row.body, "role")) != "agent") return null
        val d = get(get(row.body, "content"), "data")
        // only asks made by the agent count
        if (getStr(get(d, "by")) != "agent") return null
        // A blank id or one longer than 80 chars rejects the whole ask.
        val id = getStr(get(d, "id"))?.takeUnless { it.isBlank() || it.length > 80 } ?: return null
        // A blank reason becomes null; a long one is cut to 120 chars.
        val why = getStr(get(d, "why"))?.trim()?.takeIf { it.isNotEmpty() }?.take(120)
        return Ask(id, why, row.seq, row.createdAt, lookOf(d))
    }

    /** Pull `screen` (int 1..16) and `region` (normalized {x,y,w,h} in 0..1)
     *  out of the event data; keep only what parses. */
    private fun lookOf(d: JsonElement?): Look? {
        // A screen outside 1..16 is dropped while a valid region is still kept.
        val screen = getLong(get(d, "screen"))?.toInt()?.takeIf { it in 1..16 }
        val r = get(d, "region")
        val x = numberOf(r, "x"); val y = numberOf(r, "y")
        val w = numberOf(r, "w"); val h = numberOf(r, "h")
        val region = if (x != null && y != null && w != null && h != null && w > 0 && h > 0)
            // Clip the region so it ends inside the frame: x=0.8 with w=0.5 gives w=0.2, and x=1.0
            // leaves w=0 so the region is dropped.
            Region(x, y, minOf(w, 1.0 - x), minOf(h, 1.0 - y))
                .takeIf { it.w > 0 && it.h > 0 } else null
        // With neither hint usable, the ask carries no Look at all.
        if (screen == null && region == null) return null
        return Look(screen, region)
    }

    /**
     * Non-numbers, NaN and infinities give null; other values are clamped, so 1.4 becomes 1.0 and
     * -0.2 becomes 0.0.
     */
    private fun numberOf(d: JsonElement?, k: String): Double? =
        (get(d, k) as? JsonPrimitive)?.doubleOrNull?.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0)

    /** The notice text for an ask, with its reason if there is one. */
    fun line(ask: Ask): String =
        "Ассистент попросил снимок экрана" + (ask.why?.let { ": $it" } ?: "")

    /** Only asks that are both newer than [sinceSeq] and no older than [MAX_AGE_MS]. */
    fun fresh(ask: Ask, now: Long, sinceSeq: Long): Boolean =
        ask.seq > sinceSeq && now - ask.createdAt <= MAX_AGE_MS
}
