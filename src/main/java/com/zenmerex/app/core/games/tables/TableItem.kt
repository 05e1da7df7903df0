/*
 * Wraps a table's JSON block as a read-only view whose getters parse their field again on every
 * access, and whose change methods check lobby or game state and return either Change.Done holding
 * a new TableItem built by the private with() copier, or Change.Refused with a short code. Game
 * state is never stored: play() and playAll() replay the log through TableRules each time, with
 * either one seat's own cards or the dealer's revealed seed and decks. asBoardGame maps a replay
 * that has a board onto GameItem. The companion validates blocks in from() and builds fresh tables
 * in new(). merge() rebases local edits onto a remote copy by re-running the same change methods
 * against it, so their guards decide which edits survive.
 */
package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.games.DrawOffer
import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.games.GameMoveEntry
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.GameResult
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.grants.SeatLook
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Стол, прочитанный из JSON-блока записи. Сам блок не меняется:
 * каждое изменение возвращает новый стол.
 *
 * @param json сырой блок стола
 */
class TableItem(val json: JsonObject) {

    /**
     * Non-null asserted: from() rejects a missing or empty id and new() always writes one, so a
     * missing id throws here.
     */
    val id: String get() = json["id"].getStr()!!
    /**
     * Relies on the stored game key being one TableRules.Kind.of recognises, as from() checks; an
     * unknown key throws here.
     */
    val kind: TableRules.Kind get() = TableRules.Kind.of(json["game"].getStr())!!
    /**
     * Rules version the table was written under; a missing value reads as 0, which differs from
     * RULES and so makes newer true.
     */
    val rules: Int get() = json["rules"].getLong()?.toInt() ?: 0

    /**
     * Options flattened through plain(): strings stay strings, other primitives become Boolean,
     * Long or Double, and nested objects, arrays and JSON null become null. A missing options
     * block yields an empty map.
     */
    val options: Map<String, Any?> get() =
        (json["options"].getObj() ?: emptyMap()).mapValues { (_, v) -> plain(v) }

    /**
     * Rebuilt on each access; a seats element that is not a JSON object throws on the assertion.
     */
    val seats: List<Seat> get() =
        (json["seats"].getArr() ?: emptyList()).map { Seat(it.getObj()!!) }

    val dealer: String get() = json["dealer"].getStr() ?: ""

    /**
     * Seed commitment; its presence alone marks the table as started, and revealHolds checks it
     * against the revealed seed.
     */
    val commit: String? get() = json["commit"].getStr()

    val started: Boolean get() = commit != null

    /**
     * Each log element must be an object and is decoded through entryOf, so absent fields come
     * through as null and a missing at as 0.
     */
    val log: List<TableRules.Entry> get() =
        (json["log"].getArr() ?: emptyList()).map { entryOf(it.getObj()!!) }

    /**
     * Entries that Say.from cannot read, such as ones without a seat number or text, are dropped
     * without failing.
     */
    val says: List<Say> get() =
        (json["says"].getArr() ?: emptyList()).mapNotNull { Say.from(it) }

    /**
     * An explicit JSON null counts as no result, the same as a missing key; a result object that
     * Result.from rejects also reads as null here.
     */
    val result: Result? get() =
        json["result"]?.takeIf { it !is JsonNull }?.getObj()?.let { Result.from(it) }

    /** Итог есть — стол окончен: правила больше ни одного хода не принимают. */
    val over: Boolean get() = result != null

    /**
     * Dealer's disclosed data; playAll reads its seed and per-seat decks, and revealHolds compares
     * the seed with commit.
     */
    val reveal: JsonObject? get() = json["reveal"].getObj()
    val chat: String? get() = json["chat"].getStr()
    /**
     * Missing timestamps read as 0; from() requires both createdAt and updatedAt, so the default
     * only shows on blocks that skipped it.
     */
    val createdAt: Long get() = json["createdAt"].getLong() ?: 0L
    val updatedAt: Long get() = json["updatedAt"].getLong() ?: 0L
    /** Таймер хода из options; 0 — без таймера. */
    val timer: Int get() = (options["timer"] as? Number)?.toInt() ?: 0

    /** Открытые карты места [seat]. */
    fun ownCards(seat: Int): List<String> =
        json["open"].getObj()?.get(seat.toString()).getObj()?.get("cards")
            .getArr()
            ?.mapNotNull { it.getStr() }
            .orEmpty()

    /** Открытая колода места [seat], если она записана. */
    fun ownDeck(seat: Int): List<String>? =
        json["open"].getObj()?.get(seat.toString()).getObj()?.get("deck")
            .getArr()
            ?.mapNotNull { it.getStr() }

    /** Место зрителя: явное `viewer`, иначе хозяин, иначе первый севший человек. */
    val humanSeat: Int? get() {
        // An explicit viewer index wins and is returned as stored, without checking it against the
        // number of seats.
        json["viewer"].getLong()?.let { return it.toInt() }
        // Second choice is the first seat flagged host, whatever its kind or pending state.
        val host = seats.indexOfFirst { it.host }; if (host >= 0) return host
        // Last resort is the first human seat that is not a pending place; null when there is
        // none.
        val i = seats.indexOfFirst { it.human && !it.pending }
        return if (i >= 0) i else null
    }

    /**
     * True only for a literal JSON true; a missing key or any other value means the lobby phase is
     * over.
     */
    val waiting: Boolean get() = json["waiting"].getBool() == true

    /** Есть ли ещё не занятое место. */
    val hasEmptyPlace: Boolean get() = seats.any { it.pending }

    /**
     * Time the table became full; filled() sets it, while filled(), startNow and close clear it.
     */
    val fullAt: Long? get() = json["fullAt"].getLong()

    /**
     * Set by holdStart; while true countdownEnd is null, and filled() clears it when the table
     * stops being full.
     */
    val hold: Boolean get() = json["hold"].getBool() == true

    /**
     * Any numeric closed value counts, which close() writes as the close time; a non-numeric value
     * does not count.
     */
    val closed: Boolean get() = json["closed"].getLong() != null

    /** Когда закончится отсчёт перед стартом полного стола; `null` — отсчёта нет. */
    val countdownEnd: Long? get() = fullAt?.takeIf { waiting && !over && !closed && !hold && !hasEmptyPlace && seats.size >= 2 }?.plus(COUNTDOWN_MS)

    /** Занял ли место хоть кто-то, кроме зрителя. */
    val anyoneSat: Boolean get() = seats.withIndex().any { (i, s) -> (humanSeat == null || i != humanSeat) && !s.pending }

    /** Есть ли свободное место с приглашением. */
    val anyoneAsked: Boolean get() = seats.any { it.pending && it.invited != null }

    /**
     * A ghost table was closed in the lobby, or left the lobby with places still empty. Example:
     * waiting false and one seat pending gives true.
     */
    val ghost: Boolean get() = closed || (!waiting && hasEmptyPlace)

    /**
     * A result written on a ghost table, so the ending did not come from a full game.
     */
    val cancelled: Boolean get() = over && ghost

    /**
     * Marks a server-hosted table; honestWinBy counts wins only on such tables.
     */
    val server: Boolean get() = json["server"].getBool() == true

    val startedAt: Long? get() = json["startedAt"].getLong()

    /** С какого момента стол ждёт следующего хода. */
    val waitingSince: Long get() = log.lastOrNull()?.at ?: startedAt ?: createdAt

    /** Причина закрытия, если закрыт. */
    val closedWhy: String? get() = json["closedWhy"].getStr()
    /**
     * Lobby link record; link below returns null unless both key and lookup are strings, while a
     * missing at reads as 0 and sealed stays optional.
     */
    data class Link(val key: String, val lookup: String, val at: Long, val sealed: String? = null)
    val session: String? get() = json["session"].getStr()
    val link: Link? get() = json["link"].getObj()?.let { l ->
        Link(l["key"].getStr() ?: return@let null, l["lookup"].getStr() ?: return@let null, l["at"].getLong() ?: 0L, l["sealed"].getStr())
    }

    /** Стол как партия настольной игры ([GameItem]); `null`, если игра не доска. */
    fun asBoardGame(): GameItem? {
        // Only kinds with a board game mapping continue; other kinds give null.
        val g = kind.game ?: return null
        // Replays from the viewer's seat, so the replay sees only the cards that seat may see.
        val playPlain = play(humanSeat)
        // A replay that produced no board state also yields null.
        val board = playPlain.board ?: return null
        // History keeps only entries with both a seat and an action, skips resignations and aside
        // actions, and is cut to the board's move count. Example: five qualifying entries with
        // four board ids give four moves.
        val history = log
            .filter { it.s != null && it.a != null && it.a != "resign" && !TableRules.isAside(kind, it.a!!) }
            .take(board.ids.size)
            .map { GameMoveEntry(it.a!!, it.at, it.by) }
        // A stored result takes precedence and the replay's own end is used only when no result
        // was written; a side is given only for a single winner, so draws and multi-winner ends
        // carry a null side.
        val res = result
        val end = res?.let { it.winners.singleOrNull()?.sideOf() to it.reason }
            ?: playPlain.end?.let { it.winners.singleOrNull()?.sideOf() to it.reason }
        // Seat 0 is White and seat 1 Black; the draw offer and result both use the board move
        // count as their move number and fall back to updatedAt for times.
        return GameItem(
            id, g,
            white = seats.boardPlayer(0), black = seats.boardPlayer(1),
            moves = history,
            drawOffer = board.offer?.let { DrawOffer(it.sideOf(), board.ids.size, log.lastOrNull()?.at ?: updatedAt) },
            result = end?.let {
                // When the end came from the replay, res is null, so the time falls back to
                // updatedAt.
                GameResult(it.first, it.second, board.ids.size, res?.at ?: updatedAt)
            },
            createdAt = createdAt, updatedAt = updatedAt
        )
    }

    /**
     * Seat 0 maps to White; any other index, including 2 or higher, maps to Black.
     */
    private fun Int.sideOf() = if (this == 0) Side.White else Side.Black
    /**
     * A missing seat gets the default Russian name for its colour.
     */
    private fun List<Seat>.boardPlayer(seat: Int) = GamePlayer("human", getOrNull(seat)?.name ?: if (seat == 0) "Белые" else "Чёрные")

    /** [asBoardGame] с игроками, подписанными с точки зрения места [me]. */
    fun asBoardGameOf(me: Int?): GameItem? = asBoardGame()?.let { g ->
        me?.let { g.copy(white = seatPlayer(it, 0), black = seatPlayer(it, 1)) } ?: g
    }

    /**
     * Labels one board seat relative to me: the viewer's own seat is human, an assistant seat
     * carries its assistant id, and any other seat, including a missing one, is a person.
     */
    private fun seatPlayer(me: Int, seat: Int): GamePlayer {
        val s = seats.getOrNull(seat)
        if (seat == me) return GamePlayer("human", s?.name)
        if (s != null && s.kind == "assistant") return GamePlayer("assistant", s.name, s.assistant)
        return GamePlayer("person", s?.name)
    }

    /** Честная победа [person] на серверном столе один на один, без подмен. */
    fun honestWinBy(person: String?): Boolean {
        // No result means no win.
        val r = result ?: return false
        // Only server tables with exactly one winner and exactly one loser qualify, and a null
        // person never wins.
        if (!server || person == null || r.winners.size != 1 || r.losers.size != 1) return false
        val w = seats.getOrNull(r.winners[0]) ?: return false
        val l = seats.getOrNull(r.losers[0]) ?: return false
        if (!(w.human && w.person == person && w.standIn == null && l.standIn == null)) return false
        // за проигравшего не должны были ходить таймер или бот
        return log.none { it.s == r.losers[0] && (it.by == "timer" || it.by == "bot") }
    }

    /** Проиграть ленту, зная только свои карты места [me]. */
    fun play(me: Int? = humanSeat): TableRules.Play =
        TableRules.replay(kind, options, seats.size, log, TableRules.Knowledge.Seat(me, me?.let { ownCards(it) } ?: emptyList()))

    /** Проиграть ленту со всеми колодами по раскрытому зерну; `null` — зерно не раскрыто. */
    fun playAll(): TableRules.Play? {
        // Without a revealed seed no full replay is possible, so null.
        val seed = reveal?.get("seed").getStr() ?: return null
        // Each seat's deck comes first from its own open deck, then from reveal.decks keyed by
        // seat index as a string, then TableCards.DEFAULT_SIDE_DECK; reveal is non-null here
        // because the seed was read from it.
        val decks = (0 until seats.size).associateWith { s ->
            ownDeck(s) ?: reveal!!["decks"].getObj()?.get(s.toString()).getArr()?.mapNotNull { it.getStr() }
                ?: TableCards.DEFAULT_SIDE_DECK
        }
        // Dealer knowledge lets the replay see every deck, unlike play(), which knows only one
        // seat's cards.
        return TableRules.replay(kind, options, seats.size, log, TableRules.Knowledge.Dealer(seed, decks))
    }

    /** Раскрытое зерно сходится с обязательством [commit]. */
    val revealHolds: Boolean get() {
        // False when seed or commit is missing; otherwise recomputes the commitment from id and
        // seed with TableCards.seedCommit and requires an exact string match.
        val seed = reveal?.get("seed").getStr()
        return seed != null && commit != null && TableCards.seedCommit(id, seed) == commit
    }

    /** Стол записан по более новым правилам, чем [RULES]. */
    val newer: Boolean get() = rules != RULES

    /** Результат изменения: новый стол или отказ с кодом. */
    sealed interface Change { data class Done(val table: TableItem) : Change; data class Refused(val code: String) : Change }

    /** Копия стола с заменёнными полями; `null` убирает поле. */
    private fun with(vararg kv: Pair<String, JsonElement?>): TableItem {
        // Starts from a copy of all current fields in their order, so the original json is left as
        // it was.
        val map = LinkedHashMap<String, JsonElement>(json)
        // A null value removes the key, which is how startNow and close clear waiting, fullAt and
        // hold.
        for ((k, v) in kv) if (v == null) map.remove(k) else map[k] = v
        return TableItem(JsonObject(map))
    }

    /**
     * Appends one raw entry to the log and stamps updatedAt and updatedBy; callers build the entry
     * object themselves.
     */
    private fun appended(entry: JsonObject, now: Long, by: String): TableItem =
        with("log" to JsonArray(json["log"].getArr().orEmpty() + entry), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by))

    /** Добавить реплику: пробелы схлопываются, длина до [SAY_MAX_CHARS]; пустая не пишется. */
    private fun withSay(seat: Int, text: String?, now: Long, kind: String? = null): TableItem {
        // Whitespace runs collapse to one space, the text is trimmed, then cut to SAY_MAX_CHARS
        // characters. Example: "  hi\n\nthere " becomes "hi there".
        val said = text?.let { Regex("\\s+").replace(it, " ").trim().take(SAY_MAX_CHARS) }
        // Returning this unchanged is the signal say() checks by identity to refuse text that was
        // empty.
        if (said.isNullOrEmpty()) return this
        // n records the current log length and end the current over state; say() later uses both
        // to limit free text to one per move, or one after the result.
        val n = Say(seat, said, log.size, now, over, kind)
        // Only the last SAYS_MAX entries are kept, so the oldest drop off once there are more than
        // 120.
        return with("says" to JsonArray((json["says"].getArr().orEmpty() + n.toJson()).takeLast(SAYS_MAX)))
    }

    /** Записать итог, если он есть и стол ещё не окончен. */
    private fun withEnd(end: TableRules.End?, now: Long, by: String): TableItem {
        // A table that already has a result keeps it; later ends are ignored.
        if (end == null || over) return this
        // n stores the log size when the result is written, which in act() and resign() already
        // includes the final entry.
        return with("result" to JsonObject(mapOf(
            "winners" to JsonArray(end.winners.map { JsonPrimitive(it) }),
            "losers" to JsonArray(end.losers.map { JsonPrimitive(it) }),
            "reason" to JsonPrimitive(end.reason),
            "n" to JsonPrimitive(log.size),
            "at" to JsonPrimitive(now),
            "by" to JsonPrimitive(by)
        )))
    }

    /**
     * Сделать ход [id] за место [seat]. [n] — длина ленты, на которую рассчитан ход:
     * если лента с тех пор выросла, ход отклоняется как устаревший.
     */
    fun act(seat: Int, id: String, n: Int, now: Long, by: String = BY_APP, say: String? = null): Change {
        // Checks run in a fixed order, so an ended table reports over before any rules or
        // staleness check.
        if (over) return Change.Refused("over")
        if (newer) return Change.Refused("rules")
        // The caller passes the log length it saw; any other value, larger or smaller, is stale.
        // Example: caller saw 7 entries, the log now has 8, refused.
        if (n != log.size) return Change.Refused("stale")
        // Replays from the acting seat's knowledge, the same view used below to check legality.
        val play = play(seat)
        // A log that the rules could not replay to the end blocks all further moves.
        if (play.brokenAt != null) return Change.Refused("broken")
        if (play.end != null) return Change.Refused("over")
        // While the dealer is due to act, no seat may move.
        if (play.wait == TableRules.Wait.Dealer) return Change.Refused("dealing")
        // побочные действия разрешены и не в свой ход
        if (!TableRules.isAside(kind, id)) {
            // Ordinary moves need the replay to wait on exactly this seat; any other kind of wait
            // refuses.
            val turn = play.wait as? TableRules.Wait.Seat
            if (turn == null || turn.seat != seat) return Change.Refused("not_your_turn")
        }
        // Legality is checked for every move, aside actions included.
        if (!TableRules.allowed(play, seat, id)) return Change.Refused("illegal_move")
        val t = appended(JsonObject(mapOf("s" to JsonPrimitive(seat), "a" to JsonPrimitive(id), "at" to JsonPrimitive(now), "by" to JsonPrimitive(by))), now, by)
        // The new table is replayed again to detect an end caused by this move; the say is added
        // before the result, so its end flag is false and it is tied to the log length after the
        // move.
        return Change.Done(t.withSay(seat, say, now).withEnd(t.play(seat).end, now, by))
    }

    /** Сдаться: все остальные места побеждают. */
    fun resign(seat: Int, now: Long, by: String = BY_APP): Change {
        if (over) return Change.Refused("over")
        if (newer) return Change.Refused("rules")
        // Resignation skips the turn, replay and log length checks; any seat can resign before the
        // end.
        val t = appended(JsonObject(mapOf("s" to JsonPrimitive(seat), "a" to JsonPrimitive("resign"), "at" to JsonPrimitive(now), "by" to JsonPrimitive(by))), now, by)
        // Every other seat index wins and this seat loses. Example: three seats and seat 1 resigns
        // gives winners [0, 2] and losers [1].
        val end = TableRules.End((seats.indices - seat).toList(), listOf(seat), "resign")
        return Change.Done(t.withEnd(end, now, by))
    }

    /** Сменить облик места. */
    fun withLook(seat: Int, look: SeatLook, now: Long, by: String = BY_APP): Change {
        if (over) return Change.Refused("over")
        val arr = json["seats"].getArr() ?: return Change.Refused("not_seated")
        if (seat !in arr.indices) return Change.Refused("not_seated")
        // Only the chosen seat gets the new look; its other fields and all other seats stay as
        // they are.
        val patched = JsonArray(arr.mapIndexed { i, el -> if (i == seat) JsonObject(el.getObj()!! + ("look" to look.toJson())) else el })
        return Change.Done(with("seats" to patched, "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)))
    }

    /** Уйти из-за стола, оставив вместо себя [standIn]. */
    fun leave(seat: Int, standIn: JsonObject, now: Long, by: String = BY_APP): Change {
        if (over) return Change.Refused("over")
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        if (s.standIn != null) return Change.Refused("not_seated")
        // ассистент-замена не может уже играть за другое место
        standIn["assistant"].getStr()?.let { bot -> if (seats.any { it.playedBy == bot }) return Change.Refused("not_seated") }
        val patched = JsonArray(json["seats"].getArr()!!.mapIndexed { i, el -> if (i == seat) JsonObject(el.getObj()!! + mapOf("standIn" to standIn, "left" to JsonPrimitive(now))) else el })
        return Change.Done(with("seats" to patched, "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)))
    }

    /** Вернуться за стол: замена снимается. */
    fun comeBack(seat: Int, now: Long, by: String = BY_APP): Change {
        if (over) return Change.Refused("over")
        if (seats.getOrNull(seat)?.standIn == null) return Change.Refused("not_seated")
        val patched = JsonArray(json["seats"].getArr()!!.mapIndexed { i, el ->
            if (i == seat) JsonObject(el.getObj()!! - setOf("standIn", "left")) else el
        })
        return Change.Done(with("seats" to patched, "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)))
    }

    /**
     * Реплика места. Свободный текст — одна на ход (после итога — одна на стол);
     * фраза или эмодзи из списков — не чаще раза в [REACTION_GAP_MS].
     */
    fun say(seat: Int, text: String, now: Long, kind: String? = null, by: String = BY_APP): Change {
        // Limits are counted per seat over all its stored says.
        val mine = says.filter { it.s == seat }
        // Free text, with a null kind, is limited by game phase; phrases and emoji by list
        // membership and time.
        if (kind == null) {
            if (over) {
                // After the result, one free-text say flagged end is allowed per seat for the
                // whole table.
                if (mine.any { it.end && it.kind == null }) return Change.Refused("said")
            } else {
                // Before the result, one free-text say per seat per log length, so each new log
                // entry opens a new slot.
                if (mine.any { it.kind == null && it.n == log.size }) return Change.Refused("said")
            }
        } else {
            // Kind "emoji" checks against EMOJI, any other non-null kind against PHRASES; the raw
            // text is compared before whitespace is collapsed, so it must match exactly.
            if (text !in (if (kind == "emoji") EMOJI else PHRASES)) return Change.Refused("said")
            // Any reaction by this seat less than REACTION_GAP_MS ago blocks a new one. Example:
            // last at 10000, now 12500, a gap of 2500 below 3000, refused.
            if (mine.any { it.kind != null && now - it.at < REACTION_GAP_MS }) return Change.Refused("too_soon")
        }
        val t = withSay(seat, text, now, kind)
        // The identity check catches text that was empty after trimming.
        if (t === this) return Change.Refused("said")
        return Change.Done(t.with("updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)))
    }

    /** Начать сразу: незанятые места убираются, нужно хотя бы два игрока. */
    fun startNow(now: Long, by: String = BY_APP): Change {
        // Only a waiting lobby that is not closed can start.
        if (!waiting || closed) return Change.Refused("started")
        // Drops every pending place; a seat whose pending is not a literal true stays.
        val list = (json["seats"].getArr() ?: emptyList()).filter { it.getObj()?.get("pending").getBool() != true }
        // At least two seats must remain.
        if (list.size < 2) return Change.Refused("not_seated")
        // Removing waiting ends the lobby phase; fullAt and hold are cleared with it.
        return Change.Done(with("seats" to JsonArray(list), "waiting" to null, "fullAt" to null, "hold" to null,
            "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)))
    }

    /**
     * Freezes the lobby countdown by setting hold, which makes countdownEnd null; filled() clears
     * hold again once the table is no longer full.
     */
    fun holdStart(now: Long, by: String = BY_APP): Change {
        if (!waiting || closed) return Change.Refused("started")
        return Change.Done(with("hold" to JsonPrimitive(true), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)))
    }

    /** Закрыть лобби, пока никто не сел; приглашения отзываются. */
    fun close(now: Long, by: String = BY_APP): Change {
        // Closing is refused once any seat other than the viewer's is taken.
        if (!waiting || closed || anyoneSat) return Change.Refused("started")
        // Raw seats are matched by index with the parsed seats list.
        val list = json["seats"].getArr()!!.mapIndexed { i, el ->
            val s = seats[i]
            val invited = s.invited
            // An invited empty place is replaced by a bare pending human seat whose revoked note
            // records the invitee, the name if any and the time; every other seat is kept.
            if (s.pending && invited != null) {
                JsonObject(mapOf(
                    "kind" to JsonPrimitive("human"),
                    "pending" to JsonPrimitive(true),
                    "revoked" to JsonObject(buildMap<String, JsonElement> {
                        put("person", JsonPrimitive(invited))
                        s.name?.let { put("name", JsonPrimitive(it)) }
                        put("at", JsonPrimitive(now))
                    })
                ))
            } else el
        }
        // closed holds the close time and fullAt and hold are cleared, while waiting stays set.
        return Change.Done(with("seats" to JsonArray(list), "closed" to JsonPrimitive(now), "fullAt" to null, "hold" to null,
            "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)))
    }

    /** Посадить ассистента на свободное место или на место другого ассистента. */
    fun seatAssistant(seat: Int, assistant: JsonObject, now: Long, by: String = BY_APP, chat: String? = null): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        // Allowed only in an open lobby, on an empty place or on an assistant seat without a
        // person.
        if (!(waiting && !closed && (s.pending || s.kind == "assistant" && s.person == null))) return Change.Refused("not_seated")
        // The assistant object must name its assistant id.
        val assistantId = assistant["assistant"].getStr() ?: return Change.Refused("not_seated")
        // The same assistant may not sit at two seats.
        if (seats.withIndex().any { (i, other) -> i != seat && other.assistant == assistantId }) return Change.Refused("not_seated")
        // The whole seat object is replaced by the given assistant object.
        val list = json["seats"].getArr()!!.mapIndexed { i, el -> if (i == seat) assistant else el }
        // chat is written only when the table has none yet; otherwise the stored value is passed
        // back unchanged.
        val chatValue = if (this.chat == null && chat != null) JsonPrimitive(chat) else json["chat"]
        // filled() then starts the countdown if this filled the last place.
        return Change.Done(with("seats" to JsonArray(list), "chat" to chatValue,
            "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)).filled(now))
    }

    /** Перенести начало отсчёта на [at], если отсчёт идёт. */
    fun countdownFrom(at: Long): TableItem {
        // Without a running countdown the same table comes back.
        if (fullAt == null) return this
        return with("fullAt" to JsonPrimitive(at))
    }

    /**
     * Stores the link in an open lobby; the link's own at time becomes updatedAt, and sealed is
     * written only when present.
     */
    fun withLink(link: Link, by: String = BY_APP): Change {
        if (!waiting || closed || over) return Change.Refused("started")
        val linkJson = JsonObject(buildMap<String, JsonElement> {
            put("key", JsonPrimitive(link.key))
            put("lookup", JsonPrimitive(link.lookup))
            put("at", JsonPrimitive(link.at))
            link.sealed?.let { put("sealed", JsonPrimitive(it)) }
        })
        return Change.Done(with("link" to linkJson, "updatedAt" to JsonPrimitive(link.at), "updatedBy" to JsonPrimitive(by)))
    }

    /** Записать сессию; уже записанная не перезаписывается. */
    fun withSession(session: String, now: Long, by: String = BY_APP): Change {
        // A session can be written only once; the refusal code is the same one say() uses.
        if (this.session != null) return Change.Refused("said")
        return Change.Done(with("session" to JsonPrimitive(session), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)))
    }

    /** Полный стол запускает отсчёт; неполный его сбрасывает вместе с удержанием. */
    private fun filled(now: Long): TableItem =
        if (!waiting || over || closed) this else when {
            // Full means no pending place and at least two seats; fullAt is set to now only the
            // first time, so later calls do not push the countdown start back.
            !hasEmptyPlace && seats.size >= 2 -> if (fullAt == null) with("fullAt" to JsonPrimitive(now)) else this
            // A table that is no longer full loses fullAt and hold together.
            fullAt != null || hold -> with("fullAt" to null, "hold" to null)
            else -> this
        }

    /** Пригласить [person] на свободное место. */
    fun invite(seat: Int, person: String, name: String, key: String?, now: Long, by: String = BY_APP): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        // Only empty places in the lobby accept invitations; closed is not checked here.
        if (!(waiting && s.pending)) return Change.Refused("not_seated")
        val list = json["seats"].getArr()!!.mapIndexed { i, el ->
            if (i == seat) {
                // Old declined, revoked and gone notes are removed before the new invitation
                // fields are added, and pending stays true.
                JsonObject(el.getObj()!! - setOf("declined", "revoked", "gone") + buildMap<String, JsonElement> {
                    put("invited", JsonPrimitive(person))
                    put("name", JsonPrimitive(name))
                    put("invitedAt", JsonPrimitive(now))
                    // invitedKey is written only when a key was passed.
                    if (key != null) put("invitedKey", JsonPrimitive(key))
                })
            } else el
        }
        return Change.Done(with("seats" to JsonArray(list), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)))
    }

    /** Отозвать приглашение: место снова свободно, отзыв запоминается. */
    fun revoke(seat: Int, now: Long, by: String = BY_APP): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        val invited = s.invited
        // Only an invited empty place in the lobby can be revoked.
        if (!(waiting && s.pending && invited != null)) return Change.Refused("not_seated")
        val note = JsonObject(buildMap<String, JsonElement> {
            put("person", JsonPrimitive(invited))
            s.name?.let { put("name", JsonPrimitive(it)) }
            put("at", JsonPrimitive(now))
        })
        // The seat is rebuilt from scratch, dropping the name and invitation fields and keeping
        // only the revoked note.
        val list = json["seats"].getArr()!!.mapIndexed { i, el ->
            if (i == seat) JsonObject(mapOf("kind" to JsonPrimitive("human"), "pending" to JsonPrimitive(true), "revoked" to note)) else el
        }
        // filled() runs after the change, so a running countdown is reset if the table is no
        // longer full.
        return Change.Done(with("seats" to JsonArray(list), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)).filled(now))
    }

    /** Снять ассистента с места, место становится свободным. */
    fun freePlace(seat: Int, now: Long, by: String = BY_APP): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        // Only an assistant seat without a person, in an open lobby, can be freed.
        if (!(waiting && !closed && s.kind == "assistant" && s.person == null)) return Change.Refused("not_seated")
        // The seat becomes a bare pending human place, which filled() sees as empty.
        val list = json["seats"].getArr()!!.mapIndexed { i, el ->
            if (i == seat) JsonObject(mapOf("kind" to JsonPrimitive("human"), "pending" to JsonPrimitive(true))) else el
        }
        return Change.Done(with("seats" to JsonArray(list), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)).filled(now))
    }

    /** Убрать свободное место, если мест больше двух. */
    fun removePlace(seat: Int, now: Long, by: String = BY_APP): Change {
        val s = seats.getOrNull(seat) ?: return Change.Refused("not_seated")
        // Needs an empty place in the lobby and more than two seats, so this never takes a table
        // below two.
        if (!(waiting && s.pending && seats.size > 2)) return Change.Refused("not_seated")
        // Later seats shift down by one index.
        val list = json["seats"].getArr()!!.filterIndexed { i, _ -> i != seat }
        return Change.Done(with("seats" to JsonArray(list), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)).filled(now))
    }

    /** Добавить свободное место, пока мест меньше [max]. */
    fun addPlace(max: Int, now: Long, by: String = BY_APP): Change {
        // Adding is refused in a closed lobby or once the size reaches max.
        if (!(waiting && !closed && seats.size < max)) return Change.Refused("not_seated")
        // The new empty place is appended at the end.
        val list = json["seats"].getArr()!! + JsonObject(mapOf("kind" to JsonPrimitive("human"), "pending" to JsonPrimitive(true)))
        return Change.Done(with("seats" to JsonArray(list), "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)).filled(now))
    }

    /**
     * Merges the given options over the stored ones key by key; keys not passed are kept, so
     * options can be added or changed but not removed.
     */
    fun withOptions(options: Map<String, JsonElement>, now: Long, by: String = BY_APP): Change {
        if (!waiting || closed) return Change.Refused("started")
        val merged = JsonObject((json["options"].getObj() ?: emptyMap()) + options)
        return Change.Done(with("options" to merged, "updatedAt" to JsonPrimitive(now), "updatedBy" to JsonPrimitive(by)))
    }

    /**
     * Two tables are equal when their JSON blocks are equal, whichever instances hold them.
     */
    override fun equals(other: Any?): Boolean = other is TableItem && other.json == json

    override fun hashCode(): Int = json.hashCode()

    /**
     * Record of whom an invitation concerned; from() needs a person string, name is optional and a
     * missing at reads as 0.
     */
    data class Note(val person: String, val name: String?, val at: Long) {
        companion object {
            fun from(e: JsonElement?): Note? {
                val obj = e.getObj() ?: return null
                val person = obj["person"].getStr() ?: return null
                return Note(person, obj["name"].getStr(), obj["at"].getLong() ?: 0L)
            }
        }
    }

    data class Result(val winners: List<Int>, val losers: List<Int>, val reason: String, val n: Int, val at: Long, val by: String?) {
        /**
         * A draw is either no winners and no losers, or reason "draw"; && binds before ||.
         */
        val draw: Boolean get() = winners.isEmpty() && losers.isEmpty() || reason == "draw"

        companion object {
            fun from(o: JsonObject): Result? {
                // winners, losers and reason are required; non-numeric list entries are skipped.
                val winners = o["winners"].getArr()?.mapNotNull { it.getLong()?.toInt() } ?: return null
                val losers = o["losers"].getArr()?.mapNotNull { it.getLong()?.toInt() } ?: return null
                val reason = o["reason"].getStr() ?: return null
                // n and at default to 0, and by may be absent.
                return Result(winners, losers, reason, o["n"].getLong()?.toInt() ?: 0, o["at"].getLong() ?: 0L, o["by"].getStr())
            }
        }
    }

    /** Реплика места [s], сказанная при длине ленты [n]; [end] — после итога. */
    data class Say(val s: Int, val text: String, val n: Int, val at: Long, val end: Boolean = false, val kind: String? = null) {
        /**
         * end and kind are written only when set, so Say.from reads back an equal Say, which merge
         * relies on when comparing says.
         */
        fun toJson(): JsonObject = JsonObject(buildMap<String, JsonElement> {
            put("s", JsonPrimitive(s))
            put("text", JsonPrimitive(text))
            put("n", JsonPrimitive(n))
            put("at", JsonPrimitive(at))
            if (end) put("end", JsonPrimitive(true))
            kind?.let { put("kind", JsonPrimitive(it)) }
        })

        companion object {
            fun from(e: JsonElement?): Say? {
                // Seat and text are required; n and at default to 0.
                val obj = e.getObj() ?: return null
                val s = obj["s"].getLong()?.toInt() ?: return null
                val text = obj["text"].getStr() ?: return null
                return Say(
                    s, text,
                    obj["n"].getLong()?.toInt() ?: 0,
                    obj["at"].getLong() ?: 0L,
                    obj["end"].getBool() == true,
                    obj["kind"].getStr()
                )
            }
        }
    }

    /**
     * View over one seat object; each property reads its key on every access.
     */
    class Seat(val json: JsonObject) {
        /**
         * A missing kind reads as an empty string, which is neither human nor assistant.
         */
        val kind: String get() = json["kind"].getStr() ?: ""
        val human: Boolean get() = kind == "human"
        val name: String? get() = json["name"].getStr()
        val assistant: String? get() = json["assistant"].getStr()
        val standIn: JsonObject? get() = json["standIn"].getObj()
        val left: Long? get() = json["left"].getLong()
        val pending: Boolean get() = json["pending"].getBool() == true
        val person: String? get() = json["person"].getStr()
        val host: Boolean get() = json["host"].getBool() == true
        val away: Boolean get() = json["away"].getBool() == true
        val dropped: Long? get() = json["dropped"].getLong()
        /**
         * A missing n in trouble reads as -1, a missing at as 0.
         */
        val trouble: Trouble? get() = json["trouble"].getObj()?.let { Trouble(it["at"].getLong() ?: 0L, it["n"].getLong()?.toInt() ?: -1, it["why"].getStr()) }
        val remindedAt: Long? get() = json["remindedAt"].getLong()
        val invited: String? get() = json["invited"].getStr()
        val invitedKey: String? get() = json["invitedKey"].getStr()
        val invitedAt: Long? get() = json["invitedAt"].getLong()
        val declined: Note? get() = Note.from(json["declined"])
        val revoked: Note? get() = Note.from(json["revoked"])
        val gone: Note? get() = Note.from(json["gone"])
        val look: SeatLook? get() = SeatLook.from(json["look"])

        /** Кто на самом деле ходит за место: замена (бот или ассистент) или свой ассистент. */
        val playedBy: String? get() {
            val si = standIn
            if (si != null) {
                val by = if (si["kind"].getStr() == "bot") "bot" else si["assistant"].getStr()
                if (by != null) return by
            }
            return assistant
        }
    }

    data class Trouble(val at: Long, val n: Int, val why: String?)

    companion object {
        /**
         * Default author written to by and updatedBy.
         */
        const val BY_APP = "app"
        /**
         * Added to fullAt in countdownEnd.
         */
        const val COUNTDOWN_MS = 3500L
        const val LOBBY_TTL_MS = 1800000L
        const val PREFIX = "@zenmerex/table/v1/"
        /**
         * Minimum gap between two reactions of one seat in say().
         */
        const val REACTION_GAP_MS = 3000L
        /**
         * Compared with each table's rules; any mismatch makes newer true, which act and resign
         * refuse.
         */
        const val RULES = 1
        /**
         * Cap on stored says, applied in withSay and merge.
         */
        const val SAYS_MAX = 120
        /**
         * Cap on one say's length after whitespace is collapsed.
         */
        const val SAY_MAX_CHARS = 280
        const val VIEWER = "viewer"

        /**
         * Allowed non-zero timer values checked by new().
         */
        val TIMERS: List<Int> = listOf(15, 30, 60, 120)
        val BOARD_TIMERS: List<Int> = listOf(30, 60, 120, 300, 600)
        /**
         * Texts accepted by say() for a non-null kind other than emoji.
         */
        val PHRASES: List<String> = listOf(
            "Привет!", "Удачи!", "Ход за тобой", "Хороший ход!", "Ну ты даёшь",
            "Думаю…", "Ой", "Сейчас отыграюсь", "Спасибо за игру", "Реванш?"
        )
        /**
         * Texts accepted by say() when kind is "emoji", compared as exact strings.
         */
        val EMOJI: List<String> = listOf(
            "\ud83d\udc4d", "\ud83d\ude02", "\ud83d\ude2e", "\ud83d\ude0e", "\ud83e\udd14",
            "\ud83d\ude24", "\ud83d\udc4f", "\ud83d\udd25", "\ud83d\ude04", "\ud83d\ude4f"
        )

        /** Прочитать стол, проверив обязательные поля; `null` — блок не годится. */
        fun from(json: JsonElement?): TableItem? {
            val obj = json.getObj() ?: return null
            // Only format version 1 is accepted.
            if (obj["v"].getLong() != 1L) return null
            // A non-empty id, a known game key and a numeric rules value are required.
            if (obj["id"].getStr().isNullOrEmpty() || TableRules.Kind.of(obj["game"].getStr()) == null || obj["rules"].getLong() == null) return null
            val seats = obj["seats"].getArr() ?: return null
            // At least two seats are required.
            if (seats.size < 2) return null
            for (el in seats) {
                val k = el.getObj()?.get("kind").getStr()
                // Every seat kind must be human or assistant, and an assistant seat must name its
                // assistant id.
                if (k != "human" && k != "assistant") return null
                if (k == "assistant" && el.getObj()?.get("assistant").getStr() == null) return null
            }
            val log = obj["log"].getArr() ?: return null
            // Every log entry must carry a numeric at.
            if (log.any { it.getObj()?.get("at").getLong() == null }) return null
            // dealer, createdAt, updatedAt and options are all required.
            if (obj["dealer"].getStr() == null || obj["createdAt"].getLong() == null || obj["updatedAt"].getLong() == null || obj["options"].getObj() == null) return null
            val result = obj["result"]?.takeIf { it !is JsonNull }
            // A present, non-null result must parse through Result.from.
            if (result != null && result.getObj()?.let { Result.from(it) } == null) return null
            return TableItem(obj)
        }

        /**
         * Maps a log object field by field onto TableRules.Entry; only at has a default, 0, and
         * the rest stay null when absent.
         */
        fun entryOf(o: JsonObject): TableRules.Entry = TableRules.Entry(
            o["s"].getLong()?.toInt(),
            o["a"].getStr(),
            o["d"].getStr(),
            o["t"].getStr(),
            o["first"].getLong()?.toInt(),
            o["low"].getStr(),
            o["c"].getLong()?.toInt(),
            o["at"].getLong() ?: 0L,
            o["by"].getStr()
        )

        /**
         * Strings return their content; other primitives try boolean, then long, then double, so 2
         * becomes Long and 2.5 Double, and JSON null gives null. Objects and arrays give null.
         */
        private fun plain(v: JsonElement): Any? {
            if (v is JsonPrimitive) {
                if (v.isString) return v.content
                return v.booleanOrNull ?: v.longOrNull ?: v.doubleOrNull
            }
            return null
        }

        /** Новый стол; `null`, если места, таймер, ассистенты или колода не подходят к правилам. */
        fun new(
            id: String,
            kind: TableRules.Kind,
            seats: List<JsonObject>,
            dealer: String,
            now: Long,
            options: Map<String, JsonElement> = emptyMap(),
            deck: List<String>? = null,
            chat: String? = null,
            waiting: Boolean = false
        ): TableItem? {
            // The allowed seat range comes from TableRules for this kind and options; null rejects
            // the combination.
            val range = TableRules.seats(kind, options.mapValues { (_, v) -> plain(v) }) ?: return null
            val size = seats.size
            // The seat count must lie within the range, both ends included.
            if (size < range.first || size > range.last) return null
            val bots = seats.mapNotNull { it["assistant"].getStr() }
            // Duplicate assistant ids are rejected.
            if (bots.toSet().size != bots.size) return null
            // A missing or non-numeric timer passes; a numeric one must be 0 or in TIMERS.
            // Example: 45 is refused, 60 accepted.
            val timer = (options["timer"] as? JsonPrimitive)?.longOrNull?.toInt()
            if (timer != null && timer != 0 && timer !in TIMERS) return null
            // The host seat is the first seat flagged host, else the first seated human; it owns
            // the open deck.
            var hostSeat = seats.indexOfFirst { it["host"].getBool() == true }
            if (hostSeat < 0) hostSeat = seats.indexOfFirst { it["kind"].getStr() == "human" && it["pending"].getBool() != true }
            // A deck is accepted only for TwentyOne, only when TableCards.isSideDeck approves it,
            // and only with a host seat.
            if (deck != null && (kind != TableRules.Kind.TwentyOne || !TableCards.isSideDeck(deck) || hostSeat < 0)) return null
            return TableItem(JsonObject(buildMap<String, JsonElement> {
                put("v", JsonPrimitive(1))
                put("id", JsonPrimitive(id))
                put("game", JsonPrimitive(kind.key))
                put("rules", JsonPrimitive(RULES))
                put("options", JsonObject(options))
                put("seats", JsonArray(seats))
                put("dealer", JsonPrimitive(dealer))
                if (deck != null) {
                    // Stored under open by host seat index as a string, where ownDeck reads it.
                    put("open", JsonObject(mapOf(hostSeat.toString() to JsonObject(mapOf("deck" to JsonArray(deck.map { JsonPrimitive(it) }))))))
                }
                put("log", JsonArray(emptyList()))
                if (chat != null) put("chat", JsonPrimitive(chat))
                // Any pending seat forces waiting, even when waiting was not asked for.
                if (waiting || seats.any { it["pending"].getBool() == true }) put("waiting", JsonPrimitive(true))
                put("createdAt", JsonPrimitive(now))
                put("updatedAt", JsonPrimitive(now))
                // by is set once at creation; later changes touch only updatedBy.
                put("by", JsonPrimitive(BY_APP))
                put("updatedBy", JsonPrimitive(BY_APP))
            }))
        }

        /**
         * Трёхсторонняя сверка: на [theirs] переносится то, что [mine] изменил
         * относительно общей версии [base]. Без [base] побеждает [theirs].
         */
        fun merge(base: TableItem?, mine: TableItem, theirs: TableItem): TableItem {
            // With no common base the remote copy wins outright.
            if (base == null) return theirs
            // Local changes are re-applied to item through the public change methods, so each one
            // is dropped when its guard refuses on the remote state.
            var item = theirs

            // новые свои реплики
            val known = base.says.toSet()
            // A local say is new when it is in neither base nor theirs; equality covers all Say
            // fields.
            val fresh = mine.says.filter { it !in known && it !in theirs.says }
            if (fresh.isNotEmpty()) {
                // Appended after theirs' says and capped to SAYS_MAX.
                item = theirs.with("says" to JsonArray((theirs.json["says"].getArr().orEmpty() + fresh.map { it.toJson() }).takeLast(SAYS_MAX)))
            }

            // Per-index seat merges run only when neither side changed the seat count, so indices
            // line up.
            val sameSize = mine.seats.size == base.seats.size && theirs.seats.size == base.seats.size
            // новые приглашения
            if (sameSize) mine.seats.forEachIndexed { i, seat ->
                val invited = seat.invited
                // A seat whose invitee differs from base is invited again on item, provided that
                // place is still empty there; the time used is mine.updatedAt.
                if (invited != null && base.seats.getOrNull(i)?.invited != invited) {
                    val current = item.seats.getOrNull(i)
                    if (current != null && current.pending) {
                        (item.invite(i, invited, seat.name ?: "", seat.invitedKey, mine.updatedAt) as? Change.Done)?.let { item = it.table }
                    }
                }
            }
            // отозванные приглашения
            if (sameSize) mine.seats.forEachIndexed { i, seat ->
                val invited = base.seats.getOrNull(i)?.invited
                // A revoke carries over only if base had the invite, mine dropped it with a
                // matching revoked note, and item still has the same invitee.
                if (invited != null && seat.invited == null && seat.revoked?.person == invited &&
                    item.seats.getOrNull(i)?.invited == invited
                ) {
                    (item.revoke(i, mine.updatedAt) as? Change.Done)?.let { item = it.table }
                }
            }

            // Lobby edits apply only when both base and the merged table are still in the lobby.
            if (base.waiting && item.waiting) {
                val mineSeats = mine.json["seats"].getArr() ?: emptyList()
                val sameSeats = mine.seats.size == base.seats.size && item.seats.size == base.seats.size
                // For each place mine removed, the last empty uninvited place on item is removed
                // instead, since the removed index itself may not line up.
                if (mine.seats.size < base.seats.size) {
                    repeat(base.seats.size - mine.seats.size) {
                        val idx = item.seats.indexOfLast { it.pending && it.invited == null }
                        if (idx >= 0) {
                            (item.removePlace(idx, mine.updatedAt) as? Change.Done)?.let { item = it.table }
                        }
                    }
                }
                if (sameSeats) mine.seats.forEachIndexed { i, seat ->
                    val was = base.seats.getOrNull(i)
                    // An assistant newly placed by mine on a place that was empty in base is
                    // seated on item from mine's raw seat object.
                    if (seat.kind == "assistant" && seat.person == null && was?.assistant != seat.assistant &&
                        was != null && was.pending
                    ) {
                        mineSeats.getOrNull(i)?.getObj()?.let { obj ->
                            (item.seatAssistant(i, obj, mine.updatedAt, chat = mine.chat) as? Change.Done)?.let { item = it.table }
                        }
                    }
                    // An assistant seat in base that mine emptied is freed on item.
                    if (was != null && was.kind == "assistant" && was.person == null && seat.pending) {
                        (item.freePlace(i, mine.updatedAt) as? Change.Done)?.let { item = it.table }
                    }
                }
                // Each place mine added is added on item, with addPlace capped at 6 seats here.
                repeat((mine.seats.size - base.seats.size).coerceAtLeast(0)) {
                    (item.addPlace(6, mine.updatedAt) as? Change.Done)?.let { item = it.table }
                }
                // If mine changed options in any way, all of mine's options are merged over
                // item's.
                if (mine.json["options"] != base.json["options"]) {
                    (item.withOptions(mine.json["options"].getObj() ?: emptyMap(), mine.updatedAt) as? Change.Done)?.let { item = it.table }
                }
                if (mine.hold && !base.hold) {
                    (item.holdStart(mine.updatedAt) as? Change.Done)?.let { item = it.table }
                }
                if (mine.closed && !base.closed) {
                    (item.close(mine.updatedAt) as? Change.Done)?.let { item = it.table }
                }
                // mine's link applies only when mine changed it and theirs did not.
                mine.link?.takeIf { it != base.link && theirs.link == base.link }?.let { link ->
                    (item.withLink(link) as? Change.Done)?.let { item = it.table }
                }
                // When merging started a countdown that theirs did not have, its start time is
                // taken from mine, if mine has one.
                if (item.fullAt != null && theirs.fullAt == null) {
                    mine.fullAt?.let { item = item.countdownFrom(it) }
                }
            }

            mine.humanSeat?.let { me ->
                val look = mine.seats.getOrNull(me)?.look
                // A look change on the viewer's own seat in mine carries over.
                if (look != null && look != base.seats.getOrNull(me)?.look) {
                    (item.withLook(me, look, mine.updatedAt) as? Change.Done)?.let { item = it.table }
                }
            }

            // If mine left the lobby while item is still in it, startNow is applied.
            if (base.waiting && !mine.waiting && item.waiting) {
                (item.startNow(mine.updatedAt) as? Change.Done)?.let { item = it.table }
            }

            // уходы и возвраты
            mine.seats.forEachIndexed { i, seat ->
                val was = base.seats.getOrNull(i)?.standIn
                if (seat.standIn != null && was == null) {
                    (item.leave(i, seat.standIn!!, mine.updatedAt) as? Change.Done)?.let { item = it.table }
                }
                if (seat.standIn == null && was != null) {
                    (item.comeBack(i, mine.updatedAt) as? Change.Done)?.let { item = it.table }
                }
            }

            // свои новые ходы переигрываются, только если чужая лента не сдвинулась
            val baseLog = base.json["log"].getArr() ?: emptyList()
            // mine's new log tail is replayed only if mine's log starts with base's and theirs'
            // log equals base's exactly.
            val mineLog = mine.json["log"].getArr() ?: emptyList()
            val tail = mineLog.drop(baseLog.size)
            if (tail.isNotEmpty() && mineLog.take(baseLog.size) == baseLog &&
                (theirs.json["log"].getArr() ?: emptyList()) == baseLog
            ) {
                for (el in tail) {
                    val entry = entryOf(el.getObj()!!)
                    // An entry without a seat stops the replay, keeping what was applied so far.
                    val s = entry.s ?: break
                    val change = if (entry.a == "resign") {
                        item.resign(s, entry.at, entry.by ?: BY_APP)
                    } else {
                        // An entry without an action ends the merge at once, returning item as
                        // built so far.
                        val a = entry.a ?: return item
                        // Each act passes item's current log length, so the stale check passes and
                        // only the game rules can refuse.
                        item.act(s, a, item.log.size, entry.at, entry.by ?: BY_APP)
                    }
                    // The first refused entry stops the replay, so later entries are not tried.
                    item = (change as? Change.Done)?.table ?: break
                }
            }
            // The result is theirs with every local change that its guards accepted.
            return item
        }
    }
}
