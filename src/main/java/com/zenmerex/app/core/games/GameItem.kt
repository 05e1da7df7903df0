package com.zenmerex.app.core.games

import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One game file: a small record of *what was played* plus the conversation
 * under it. It never stores a board — the position is rebuilt from the rules
 * and the move list, so the file stays tiny and can never disagree with
 * itself.
 *
 * Both sides may write, leaving `by` stamps, and two near-simultaneous
 * writes may conflict; [merge] replays one side's changes onto the other.
 */
data class GameItem(
    val id: String,
    val kind: GameKind,
    val rules: Int = RULES,
    val white: GamePlayer,
    val black: GamePlayer,
    val moves: List<GameMoveEntry> = emptyList(),
    val says: List<GameSay> = emptyList(),
    val drawOffer: DrawOffer? = null,
    val result: GameResult? = null,
    val chat: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val by: String? = null,
    val updatedBy: String? = null,
    /** Unknown top-level keys (not in [KNOWN]), round-tripped. */
    val extra: Map<String, JsonElement> = emptyMap(),
    /** `says` entries this build can't read; kept and re-emitted ahead of
     *  [says] on encode. */
    val otherSays: List<JsonElement> = emptyList(),
) {
    val over: Boolean get() = result != null
    val ids: List<String> get() = moves.map { it.m }
    val humanSide: Side? get() = Side.entries.firstOrNull { player(it).kind == "human" }

    /** The first player that is an assistant. */
    val assistant: GamePlayer? get() = listOf(white, black).firstOrNull { it.isAssistant }
    val assistantSide: Side? get() = Side.entries.firstOrNull { player(it).isAssistant }

    fun player(side: Side): GamePlayer = if (side == Side.White) white else black

    /** Replay this file with the game's own rules. */
    fun replay(): Replay = GameRules.replay(kind, ids)

    // ---- read -------------------------------------------------------------

    companion object {
        // Default by/updatedBy stamp when the caller names no writer.
        const val BY_APP = "app"
        const val PREFIX = "@zenmerex/game/v1/"
        const val RULES = 1
        const val SAYS_MAX = 120
        const val SAY_MAX_CHARS = 280

        // Any key listed here but not written by toJson is dropped on round-trip.
        private val KNOWN = setOf("v", "id", "game", "rules", "white", "black", "moves", "says", "drawOffer", "result", "chat", "createdAt", "updatedAt", "by", "updatedBy")

        /** Null for any file with a wrong or absent `v`, an unsupported game, a missing id, player, move list, rules version or timestamp, or a malformed move or result. */
        fun from(json: JsonElement?): GameItem? {
            val obj = getObj(json) ?: return null
            // Only v == 1 is readable. Any other or absent value rejects the file.
            if (getLong(obj["v"]) != 1L) return null
            val id = getStr(obj["id"]) ?.takeIf { it.isNotEmpty() } ?: return null
            val kind = GameKind.of(getStr(obj["game"])) ?: return null
            val white = GamePlayer.from(obj["white"]) ?: return null
            val black = GamePlayer.from(obj["black"]) ?: return null
            // Any malformed historical move makes THIS file unreadable.
            val moves = getArr(obj["moves"]) ?.map { GameMoveEntry.from(it) ?: return null } ?: return null
            val rules = getLong(obj["rules"]) ?.toInt() ?: return null
            // An explicit JSON null counts as no result. A present but unreadable result rejects
            // the file.
            val result = obj["result"]?.let { if (it is JsonNull) null else GameResult.from(it) ?: return null }
            // Cosmetic/versionable: one malformed say is skipped, not file-fatal.
            val saysArr = getArr(obj["says"]) ?: emptyList()
            val says = saysArr.mapNotNull(GameSay::from)
            // Park what THIS build can't read for re-emission.
            val otherSays = saysArr.filter { GameSay.from(it) == null }
            return GameItem(
                id = id,
                kind = kind,
                rules = rules,
                white = white,
                black = black,
                moves = moves,
                says = says,
                drawOffer = DrawOffer.from(obj["drawOffer"]),
                result = result,
                chat = getStr(obj["chat"]),
                createdAt = getLong(obj["createdAt"]) ?: return null,
                updatedAt = getLong(obj["updatedAt"]) ?: return null,
                by = getStr(obj["by"]),
                updatedBy = getStr(obj["updatedBy"]),
                extra = obj.filterKeys { it !in KNOWN },
                otherSays = otherSays,
            )
        }

        /** A fresh game with no moves. */
        fun new(id: String, kind: GameKind, white: GamePlayer, black: GamePlayer, now: Long, chat: String? = null) =
            GameItem(
                id = id, kind = kind, white = white, black = black, chat = chat,
                createdAt = now, updatedAt = now, by = BY_APP, updatedBy = BY_APP,
            )

        /** Three-way merge: the says, moves, draw offer and result that [mine]
         *  added since [base] are replayed onto [theirs] through the normal
         *  guards; a refused ply stops the replay of the rest. */
        fun merge(base: GameItem?, mine: GameItem, theirs: GameItem): GameItem {
            // With no common ancestor nothing can be replayed, so mine's changes are dropped
            // entirely and theirs wins as is.
            if (base == null) return theirs
            var merged = theirs
            for (say in mine.says) {
                // A say is added only if mine wrote it since base and theirs lacks an equal one,
                // so a say present on both sides is never duplicated. The list is then trimmed to
                // the newest SAYS_MAX.
                if (say !in base.says && say !in theirs.says) {
                    merged = merged.copy(says = (merged.says + say).takeLast(SAYS_MAX))
                }
            }
            // Once theirs is decided, only mine's says survive. Moves, offers and results are all
            // refused on a finished game.
            if (merged.result != null) return merged
            var offer = mine.drawOffer?.takeIf { it != base.drawOffer }
            var offerDone = offer == null
            fun offerHere() {
                // Mine's offer lands only where it was made: merged must have exactly offer.ply
                // moves, and they must equal mine's first offer.ply moves. Otherwise the offer is
                // dropped.
                if (!offerDone && offer!!.ply == merged.moves.size && merged.result == null &&
                    merged.ids == mine.ids.take(offer!!.ply)
                ) {
                    offerDone = true
                    (merged.answerDraw(offer!!.side, DrawAction.Offer, offer!!.at, BY_APP) as? GameChange.Done)?.game?.let { merged = it }
                }
            }
            val suffix = mine.moves.drop(base.moves.size)
            // Mine's moves are replayed only when mine extends base and theirs has not moved. If
            // both sides moved, mine's moves are lost.
            if (suffix.isNotEmpty() && mine.moves.take(base.moves.size) == base.moves && theirs.moves == base.moves) {
                for (move in suffix) {
                    offerHere()
                    if (merged.result != null) return merged
                    val replay = merged.replay()
                    if (replay.end != null) break
                    val turn = replay.last?.turn ?: break
                    // Each move keeps its original time and stamp. If play refuses one, the
                    // remaining moves are skipped.
                    merged = (merged.play(turn, move.m, merged.moves.size, move.at, move.by ?: BY_APP) as? GameChange.Done)?.game ?: break
                }
            }
            offerHere()
            if (merged.result != null) return merged
            // Only a result that mine added since base is replayed. A board ending arrives through
            // the replayed moves instead, so other reasons are ignored here.
            mine.result?.takeIf { base.result == null }?.let { result ->
                when (result.reason) {
                    "resign" -> result.winner?.other?.let { loser ->
                        merged = (merged.resign(loser, result.at, result.by ?: BY_APP) as? GameChange.Done)?.game ?: merged
                    }
                    "agreement" -> base.drawOffer?.side?.other?.let { offeredBy ->
                        if (merged.drawOffer == base.drawOffer) {
                            // The accepting side is the one opposite base's offerer. This applies
                            // only while merged still holds that same offer.
                            merged = (merged.answerDraw(offeredBy, DrawAction.Accept, result.at, result.by ?: BY_APP) as? GameChange.Done)?.game ?: merged
                        }
                    }
                }
                return merged
            }
            // Mine dropped the base's offer without moving: decline it here too.
            base.drawOffer?.takeIf { mine.drawOffer == null && mine.moves.size == base.moves.size }
                ?.let { pending ->
                    if (offer == null && merged.drawOffer == pending) {
                        merged = (merged.answerDraw(pending.side.other, DrawAction.Decline, mine.updatedAt, BY_APP) as? GameChange.Done)?.game ?: merged
                    }
                }
            return merged
        }
    }

    // ---- write ------------------------------------------------------------

    /** Re-emits the known fields, preserves `extra`, and re-emits
     *  `otherSays` ahead of the readable says. */
    fun toJson(): JsonObject {
        // Starting from extra keeps unknown keys. Known keys are always rewritten over it, because
        // extra never holds a KNOWN key.
        val obj = extra.toMutableMap()
        obj["v"] = JsonPrimitive(1)
        obj["id"] = JsonPrimitive(id)
        obj["game"] = JsonPrimitive(kind.key)
        obj["rules"] = JsonPrimitive(rules)
        obj["white"] = white.toJson()
        obj["black"] = black.toJson()
        obj["moves"] = JsonArray(moves.map { it.toJson() })
        // An empty list removes the key rather than writing [].
        if (says.isEmpty() && otherSays.isEmpty()) obj.remove("says") else obj["says"] = JsonArray(otherSays + says.map { it.toJson() })
        set(obj, "drawOffer", drawOffer?.toJson())
        set(obj, "result", result?.toJson())
        set(obj, "chat", chat?.let(::JsonPrimitive))
        obj["createdAt"] = JsonPrimitive(createdAt)
        obj["updatedAt"] = JsonPrimitive(updatedAt)
        set(obj, "by", by?.let(::JsonPrimitive))
        set(obj, "updatedBy", updatedBy?.let(::JsonPrimitive))
        return JsonObject(obj)
    }

    private fun set(obj: MutableMap<String, JsonElement>, key: String, value: JsonElement?) {
        if (value != null) obj[key] = value else obj.remove(key)
    }

    // ---- play -------------------------------------------------------------

    private fun withSay(side: Side, text: String?, ply: Int, now: Long): GameItem {
        // Runs of whitespace collapse to one space, then the text is trimmed and cut to
        // SAY_MAX_CHARS. For example "  hi\n\nthere " becomes "hi there". Null or blank text
        // leaves the game unchanged.
        val say = text?.replace(Regex("\\s+"), " ")?.trim()?.take(SAY_MAX_CHARS)?.takeIf { it.isNotEmpty() }
            ?: return this
        return copy(says = (says + GameSay(side, say, ply, now)).takeLast(SAYS_MAX))
    }

    /**
     * Play a move, optionally carrying a chat [say] — move and words land
     * in ONE write.
     *
     * The caller names the ply it thinks is next. If a move was appended
     * meanwhile, this write is refused as `stale` instead of appending the
     * same move a second time. `not_your_turn`, `broken` and `illegal_move`
     * likewise change nothing.
     */
    fun play(side: Side, id: String, ply: Int, now: Long, by: String = BY_APP, say: String? = null): GameChange {
        if (over) return GameChange.Refused("over")
        // ply must equal the current move count. With 4 moves stored, only ply 4 is accepted.
        if (ply != moves.size) return GameChange.Refused("stale")
        val replay = replay()
        // Passing this replay avoids computing it twice.
        unplayable(replay)?.let { return it }
        if (replay.end != null) return GameChange.Refused("over")
        if (replay.last.turn != side) return GameChange.Refused("not_your_turn")
        // The id must match one of the legal moves from the current position.
        replay.moves.find { it.id == id } ?: return GameChange.Refused("illegal_move")
        // A say sent with a move is tagged with the ply after the move: moves.size + 1.
        return GameChange.Done(withSay(side, say, moves.size + 1, now).copy(
            moves = moves + GameMoveEntry(id, now, by),
            // Moving drops the opponent's open offer; the mover's own stays.
            drawOffer = drawOffer?.takeIf { it.side == side },
            updatedAt = now, updatedBy = by,
        ).let { game ->
            // A game that ended on the board is recorded as the result.
            when (val end = game.replay().end) {
                // The recorded result ply is the move count including this move.
                null -> game
                else -> game.copy(drawOffer = null, result = GameResult(end.winner, end.reason, game.moves.size, now, by))
            }
        })
    }

    /**
     * Without r, this replays the game itself.
     */
    fun unplayable(r: Replay? = null): GameChange.Refused? = when {
        rules != RULES -> GameChange.Refused("rules")
        (r ?: replay()).brokenAt != null -> GameChange.Refused("broken")
        else -> null
    }

    /** Refused when already decided or when the file's rules version is not [RULES]. */
    fun resign(side: Side, now: Long, by: String = BY_APP, say: String? = null): GameChange {
        if (over) return GameChange.Refused("over")
        if (rules != RULES) return GameChange.Refused("rules")
        // Resigning hands the win to the other side.
        return GameChange.Done(withSay(side, say, moves.size, now).copy(
            drawOffer = null,
            result = GameResult(side.other, "resign", moves.size, now, by),
            updatedAt = now, updatedBy = by,
        ))
    }

    /** Offer, accept or decline a draw. An agreed draw is recorded without a
     *  winner. Offering while the other side's offer is open accepts it.
     *  Refused when already decided or when the file's rules version is not
     *  [RULES]. */
    fun answerDraw(side: Side, action: DrawAction, now: Long, by: String = BY_APP, say: String? = null): GameChange {
        if (over) return GameChange.Refused("over")
        if (rules != RULES) return GameChange.Refused("rules")
        // Only the opponent's offer can be accepted or declined. The caller's own offer is ignored
        // here.
        val offer = drawOffer?.takeIf { it.side != side }
        val base = withSay(side, say, moves.size, now)
        return when {
            // Offering into an open opposing offer counts as accepting it.
            action == DrawAction.Accept || (action == DrawAction.Offer && offer != null) ->
                if (offer == null) GameChange.Refused("no_offer")
                else GameChange.Done(base.copy(
                    drawOffer = null,
                    result = GameResult(null, "agreement", moves.size, now, by),
                    updatedAt = now, updatedBy = by,
                ))
            action == DrawAction.Decline ->
                if (offer == null) GameChange.Refused("no_offer")
                else GameChange.Done(base.copy(drawOffer = null, updatedAt = now, updatedBy = by))
            // A second offer from the side whose offer is still open is refused.
            drawOffer?.side == side -> GameChange.Refused("offered")
            else -> GameChange.Done(base.copy(drawOffer = DrawOffer(side, moves.size, now), updatedAt = now, updatedBy = by))
        }
    }
}
