package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.AssignmentNotices
import com.zenmerex.app.core.assistants.IdleNotices
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.plans.PlanNotices
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Reactions. A reaction is a normal agent-role row whose `content.type` is
 * "event" and whose `content.data.type` is [EVENT]; it names the message it
 * reacts to in `content.data.target`.
 */
object Reactions {

    const val EVENT = "zenmerex-reaction"
    const val AGENT = "agent"
    const val USER = "user"

    /** Owner tray: common reactions. */
    val QUICK = listOf("👍", "❤️", "😂", "👌", "🔥", "🙏")
    const val QUICK_DEFAULT = "❤️"

    /** Human-readable names paired with [QUICK]. */
    val QUICK_NAMES = mapOf(
        "👍" to "Нравится",
        "❤️" to "Сердце",
        "😂" to "Смешно",
        "👌" to "Хорошо",
        "🔥" to "Огонь",
        "🙏" to "Спасибо",
    )

    /**
     * Every field is optional. collect resolves a target by localId, then id, then text.
     */
    data class Target(
        val id: String? = null,
        val localId: String? = null,
        val seq: Long? = null,
        val text: String? = null,
    )

    fun isReaction(body: JsonElement?): Boolean =
        body.get("content")?.get("type").str == "event" &&
            body.get("content")?.get("data")?.get("type").str == EVENT

    fun record(
        emoji: String?,
        target: Target,
        by: String,
        name: String?,
        id: String,
        /**
         * When set, and the target is addressable by localId, the reaction is
         * signed over the emoji and the target's localId.
         */
        signing: People.Signing? = null,
    ): JsonObject {
        val data = buildJsonObject {
            put("type", EVENT)
            put("v", 1)
            // A null emoji is written as an explicit JSON null, meaning clear.
            put("emoji", if (emoji == null) JsonNull else JsonPrimitive(emoji))
            put("by", by)
            name?.let { put("name", it) }
            put("target", buildJsonObject {
                target.id?.let { put("id", it) }
                target.localId?.let { put("localId", it) }
                target.seq?.let { put("seq", it) }
                target.text?.let { put("text", it) }
            })
            // Sign the emoji (or null = clear) + target.localId.
            // Best-effort: a sign failure leaves the reaction unsigned.
            if (signing != null && target.localId != null) {
                // Any exception from the signer is swallowed. A blank emoji is signed as null, the
                // same as a clear.
                val sig = runCatching {
                    signing.signer.sign(
                        PeopleKeys.reactionText(
                            signing.chat, signing.localId, signing.signer.key,
                            target.localId, emoji?.takeIf { it.isNotBlank() },
                        )
                    )
                }.getOrNull()
                // byKey, chat and sig are written together or not at all.
                if (sig != null) {
                    put("byKey", signing.signer.key)
                    put("chat", signing.chat)
                    put("sig", sig)
                }
            }
        }
        return jsonOf(
            "role" to "agent",
            "content" to jsonOf(
                "id" to id,
                "type" to "event",
                "data" to data,
            ),
        )
    }

    // ── Discovery: react to the CURRENT turn = the last user row's answer ─────

    /**
     * Is [r] a user text turn, the kind of row a reaction targets by default?
     */
    fun isUserText(r: RawMessage): Boolean {
        val b = r.body ?: return false
        if (b.get("role").str != "user") return false
        if (b.get("content")?.get("type").str != "text") return false
        // Rows without a localId that are local command notes don't count.
        return r.localId != null ||
            ChatNormalizer.localCommandNote(r.id,
                b.get("content")?.get("text").str ?: "",
            ) == null
    }

    /**
     * meta.displayText wins over the content text, which is shown with its attachments block
     * stripped.
     */
    private fun shown(r: RawMessage): String =
        (r.body?.get("meta")?.get("displayText").str)
            ?: ChatNormalizer.stripAttachmentsBlock(
                r.body?.get("content")?.get("text").str ?: ""
            )

    /**
     * For example, "  Hello\n  World " becomes "hello world".
     */
    private fun norm(s: String): String =
        s.lowercase().replace(Regex("\\s+"), " ").trim()

    /**
     * Target message id → its reactions. The target is resolved by
     * target.localId, then target.id, then the latest [targets] row before the
     * reaction whose shown text contains target.text. A later reaction from the
     * same [Reaction.by] replaces the earlier one; a blank emoji clears it.
     */
    fun collect(
        rows: Collection<RawMessage>,
        me: String,
        targets: (RawMessage) -> Boolean = ::isUserText,
        /** Only reaction rows accepted here are counted. */
        accept: (RawMessage) -> Boolean = { true },
    ): Map<String, List<Reaction>> {
        // Sorting by seq is what lets a later reaction replace an earlier one. It also makes "the
        // latest target row before the reaction" mean the highest seq below it.
        val sorted = rows.sortedBy { it.seq }
        val users = sorted.filter(targets)
        // Maps a row's localId to its id. A target localId not found among these rows falls
        // through to target.id.
        val byLocal = sorted.mapNotNull { m -> m.localId?.let { it to m.id } }.toMap()
        val byTarget = LinkedHashMap<String, LinkedHashMap<String, Reaction>>()
        for (r in sorted) {
            if (!isReaction(r.body) || !accept(r)) continue
            val d = r.body?.get("content")?.get("data") ?: continue
            val by = d.get("by").str ?: continue
            val t = d.get("target")
            val tExcerpt = t?.get("text").str?.let(::norm)?.takeIf { it.isNotEmpty() }
            // Falls back to the latest target row before the reaction. When there is no text
            // excerpt, that row is simply the latest one, whatever its text.
            val targetId = (t?.get("localId").str?.let { byLocal[it] })
                ?: t?.get("id").str
                ?: users.lastOrNull { u -> u.seq < r.seq && (tExcerpt == null || norm(shown(u)).contains(tExcerpt)) }?.id
                ?: continue
            val slot = byTarget.getOrPut(targetId) { LinkedHashMap() }
            // A later reaction from the same author replaces the earlier one,
            // even when the emoji differs; a blank emoji only removes it.
            slot.remove(by)
            val emoji = d.get("emoji").str?.takeIf { it.isNotBlank() } ?: continue
            slot[by] = Reaction(emoji, by, d.get("name").str, by == me, r.id)
        }
        // Drops targets whose every reaction was cleared.
        return byTarget.filterValues { it.isNotEmpty() }.mapValues { (_, m) -> m.values.toList() }
    }

    /**
     * The agent's latest reaction to the user's latest turn, if any, with the
     * user row it targets.
     */
    fun agentAnswer(rows: Collection<RawMessage>): Pair<String, RawMessage?>? {
        val sorted = rows.sortedBy { it.seq }
        val lastUser = sorted.lastOrNull { isUserText(it) }
        // The agent's latest reaction; it must not predate the user's latest turn.
        val r = sorted.lastOrNull { r ->
            isReaction(r.body) &&
                r.body?.get("content")?.get("data")?.get("by").str == "agent"
        } ?: return null
        // A reaction older than the user's latest turn answered an earlier turn.
        if (lastUser != null && r.seq < lastUser.seq) return null
        // If an agent reply arrived after the user's latest turn, the reaction
        // is no longer the agent's answer to that turn.
        val after = sorted.filter { (lastUser == null) || it.seq > lastUser.seq }
        if (ChatNormalizer.normalize(after).any { it is ChatItem.AgentText }) return null
        val emoji = r.body?.get("content")?.get("data")?.get("emoji").str
            ?.takeIf { it.isNotBlank() } ?: return null
        // Finds the target that collect resolved for this reaction row, by matching the row id
        // recorded in each Reaction.
        val targetUser = collect(sorted, "user")
            .entries.firstOrNull { (_, rs) -> rs.any { it.key == r.id } }?.key
            ?.let { id -> sorted.firstOrNull { it.id == id } }
        return emoji to targetUser
    }
    /** Reaction row currently representing the agent's answer, if any. */
    fun agentAnswerRow(rows: Collection<RawMessage>): RawMessage? {
        // Repeats agentAnswer's own selection, so the row returned is the one it judged. It is
        // null whenever agentAnswer is.
        agentAnswer(rows) ?: return null
        return rows.sortedBy { it.seq }.lastOrNull { r ->
            isReaction(r.body) &&
                r.body?.get("content")?.get("data")?.get("by").str == "agent"
        }
    }

    /**
     * Notification line for a reaction [emoji] on [on], quoting the first line
     * of the message when there is one.
     */
    fun line(emoji: String, on: RawMessage?): String {
        val quote = on?.let { Replies.excerpt(shown(it)) }
            ?.let(Replies::firstLine)
            ?.takeIf { it.isNotBlank() }
        // The quote is capped at 80 chars.
        return if (quote == null) "$emoji на ваше сообщение"
        else "$emoji на ваше сообщение «${quote.take(80)}»"
    }

    /**
     * First non-blank line of [text], capped to [max] chars with an ellipsis.
     */
    private fun firstLine(text: String, max: Int): String? =
        text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }?.let { l ->
            if (l.length > max) l.take(max).trimEnd() + "…" else l
        }

    /** Quote width in [pendingLine]. */
    private const val QUOTE_CHARS = 60

    /** At most this many recent reactions in [pendingLine]. */
    private const val LINE_MAX = 5

    /**
     * First non-blank line of an agent answer's AgentText, capped to [max] chars.
     */
    private fun answerQuote(row: RawMessage, max: Int): String? {
        val items = ChatNormalizer.normalize(listOf(row))
        // Takes the first AgentText item that has a non-blank line.
        val text = items.filterIsInstance<ChatItem.AgentText>().firstNotNullOfOrNull { firstLine(it.text, max) }
        return text
    }

    /**
     * Target addressing [answer] by id and seq, with a first-line quote of it.
     */
    fun targetOf(answer: RawMessage): Target =
        Target(id = answer.id, seq = answer.seq, text = answerQuote(answer, 80))

    /**
     * Is [r] an owner turn: user text that isn't a notice, a received message,
     * a phone action result or a command? The turn boundary for [pendingLine].
     */
    fun isOwnerText(r: RawMessage): Boolean {
        if (!isUserText(r)) return false
        val m = r.body?.get("meta")
        if (IdleNotices.parse(m) != null) return false
        if (m != null && AssignmentNotices.parse(m) != null) return false
        if (PlanNotices.parse(m) != null) return false
        if (MessageSources.parse(m, r.localId,
                r.body?.get("content")?.get("text").str ?: "") != null) return false
        if (MessageSenders.parse(m) != null) return false
        if (PhoneActions.isResult(m)) return false
        if (isCommand(r.body?.get("content")?.get("text").str ?: "")) return false
        return true
    }

    /**
     * Does the text start, after leading whitespace, with `/` immediately
     * followed by a letter or a digit?
     */
    private val COMMAND = Regex("^/[\\p{L}\\d]")
    /**
     * For example, "  /start" and "/1" are commands, while "/ x", "//" and "a/b" are not.
     */
    fun isCommand(text: String): Boolean = COMMAND.containsMatchIn(text.trimStart())

    /**
     * The owner's reactions to agent answers after the owner's latest turn
     * ([isOwnerText]) or [carriedUpTo], whichever is later: the current
     * reaction per target, the [LINE_MAX] most recent ones, as a one-line prompt
     * tail (e.g. `(пока тебя не было: 👍 на твой ответ)`) paired with the
     * highest reaction seq it covers; or null when there are none.
     */
    fun pendingLine(
        rows: Collection<RawMessage>,
        carriedUpTo: Long,
    ): Pair<String, Long>? {
        val sorted = rows.sortedBy { it.seq }
        // With no owner turn this is 0, so everything after carriedUpTo counts.
        val latestUser = sorted.lastOrNull { isOwnerText(it) }?.seq ?: 0L
        val since = maxOf(carriedUpTo, latestUser)
        val byId = sorted.associateBy { it.id }
        // The latest reaction row per target; a blank emoji is kept here and
        // dropped below.
        val effective = LinkedHashMap<String, RawMessage>()
        for (r in sorted) {
            // since is exclusive. A reaction at exactly carriedUpTo was already carried.
            if (r.seq <= since) continue
            if (!isReaction(r.body)) continue
            val d = r.body?.get("content")?.get("data") ?: continue
            if (d.get("by").str != "user") continue
            // Only reactions on agent answers count.
            if (!onAnswer(d.get("target"), byId)) continue
            // Keyed by target.id when present, otherwise by target.localId.
            val key = d.get("target")?.get("id").str ?: d.get("target")?.get("localId").str ?: continue
            // Remove-then-put keeps only the newest row per target, including a blank one that
            // clears it.
            effective.remove(key)
            effective[key] = r
        }
        val reactions = ArrayList<Pair<Long, String>>()
        for (r in effective.values) {
            val d = r.body?.get("content")?.get("data") ?: continue
            d.get("emoji").str?.takeIf { it.isNotBlank() }?.let { emoji ->
                val quote = (byId[d.get("target")?.get("id").str])?.let { answerQuote(it, QUOTE_CHARS) }
                    ?: d.get("target")?.get("text").str?.let { firstLine(it, QUOTE_CHARS) }
                reactions.add(r.seq to (quote?.let { "$emoji на «$it»" } ?: "$emoji на твой ответ"))
            }
        }
        // Sorting then takeLast keeps the five newest in chronological order.
        val parts = reactions.sortedBy { it.first }.takeLast(LINE_MAX).map { it.second }
        if (parts.isEmpty()) return null
        val line = "(пока тебя не было: ${parts.joinToString(", ")})"
        // Covers every counted reaction, including ones cut by LINE_MAX. Blank-emoji rows never
        // raise it.
        return line to reactions.maxOf { it.first }
    }

    /** Does a reaction on [target] count as one on an agent answer? */
    private fun onAnswer(target: JsonElement?, byId: Map<String, RawMessage>): Boolean {
        val targetId = target.get("id").str
        val m = targetId?.let { byId[it] }
        // A known target counts only if it is an agent row that is not itself a reaction.
        if (m != null)
            return m.body?.get("role").str == "agent" && !isReaction(m.body)
        // Unknown rows count unless addressed only by localId.
        return target.get("localId").str == null || target.get("text").str != null
    }
}
