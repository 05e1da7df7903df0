/*
 * Decides whether to prompt the user to finish their profile: a name, plus a username unless the
 * friends feature is switched off. A dismissal is stored as a laterMark string "id:epochMs", which
 * due parses to hold the prompt back for one day.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool

import kotlinx.serialization.json.JsonElement

import kotlin.text.Regex

object ProfilePrompt {
    const val LATER_MS = 24 * 60 * 60 * 1000L

    /**
     * Any result other than false, including null, counts as enabled.
     */
    fun usernames(features: JsonElement): Boolean =
        (features["features"]["social"]["friends"]["enabled"]).getBool() != false

    fun incomplete(me: People.Profile?, usernames: Boolean = true): Boolean =
        me != null && (!hasName(me) || usernames && me.username == null)

    fun hasName(me: People.Profile): Boolean =
        !me.firstName.isNullOrBlank() || !me.lastName.isNullOrBlank()

    fun due(me: People.Profile?, later: String?, now: Long, usernames: Boolean = true): Boolean {
        if (me == null || !incomplete(me, usernames)) return false
        // Only the part after the last colon is the time, so an id that contains colons still
        // matches.
        val mark = later?.takeIf { it.substringBeforeLast(':') == me.id } ?: return true
        val last = mark.substringAfterLast(':').toLongOrNull() ?: return true
        // Due again once the gap reaches LATER_MS, e.g. mark 0 and now 86_400_000, or when now is
        // earlier than the mark.
        return now - last !in 0 until LATER_MS
    }

    fun laterMark(id: String, now: Long) = "$id:$now"

    /** Latin form of [name] cut to 32 characters; empty when that is not a valid username. */
    fun suggestUsername(name: String): String {
        val value = Assistants.latin(name).replace(Regex(""), "_").trim(*charArrayOf()).take(32).trimEnd(*charArrayOf())
        return if (People.usernameProblem(value) == null) value else ""
    }
}
