package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GameRules
import com.zenmerex.app.core.games.Replay
import com.zenmerex.app.core.games.Side

/** Replays the table games from their log. The dealer replays with the seed and
 *  knows every card it dealt; a seat knows only its own cards and sees the others
 *  as unknown. */
object TableRules {

    /** What this device knows that is hidden. [Dealer] holds the seed — the device
     *  that dealt can rebuild every slot's cards; [Seat] holds only its OWN hand,
     *  the rest of what the cards show comes in through the log. */
    sealed interface Knowledge {
        /**
         * `decks` may give a slot its own side deck. A slot without one uses the default side
         * deck.
         */
        data class Dealer(val seed: String, val decks: Map<Int, List<String>> = emptyMap()) : Knowledge
        /**
         * `me` is null for a device without a seat, and every card it does not hold shows as
         * unknown.
         */
        data class Seat(val me: Int?, val mine: List<String>) : Knowledge
    }

    /** One action of the log, already read out of its transport shape. */
    data class Entry(
        val s: Int? = null, val a: String? = null,
        val d: String? = null, val t: String? = null, val first: Int? = null,
        val low: String? = null, val c: Int? = null, val at: Long = 0, val by: String? = null,
    )

    /** Whom the table is waiting for. */
    sealed interface Wait {
        data class Seat(val seat: Int, val phase: String? = null) : Wait
        data object Dealer : Wait
        data object Over : Wait
    }

    enum class Kind(val key: String, val title: String, val played: String) {
        TwentyOne("twentyone", "Двадцатка", "в двадцатку"),
        Durak("durak", "Дурак", "в дурака"),
        Chess("chess", "Шахматы", "в шахматы"),
        Draughts("draughts", "Шашки", "в шашки");

        val board get() = this == Chess || this == Draughts
        /** Движок доски; у карточных игр его нет. */
        val game get() = when (this) { Chess -> GameKind.Chess; Draughts -> GameKind.Draughts; else -> null }

        companion object {
            /**
             * A null or unknown key gives null.
             */
            fun of(key: String?): Kind? = entries.firstOrNull { it.key == key }
        }
    }

    data class End(val winners: List<Int>, val losers: List<Int>, val reason: String)

    /** Позиция доски после сыгранных ходов. `offer` — кто предложил ничью;
     *  `agreed` — ничью приняли, и это конец. */
    data class Board(
        val ids: List<String>,
        val replay: Replay,
        val offer: Int?,
        val agreed: Boolean,
    )

    /** @param brokenAt the index of the first log entry that does not fit, if any.
     *  @param dealt the cards each seat was dealt, as far as THIS device can see
     *  them; unknown cards ("??") are left out. */
    data class Play(
        val kind: Kind,
        val n: Int,
        val twentyOne: TwentyOne.State?,
        val durak: Durak.State?,
        val wait: Wait,
        val end: End?,
        val brokenAt: Int?,
        val played: Int,
        val dealt: List<List<String>>,
        val board: Board? = null,
    )

    /** Log step for a seat dropping out of a durak game. */
    const val DROP = "drop"

    /** Early ends: resigning, and on a board a draw offer with its answers. */
    const val RESIGN = "resign"
    const val DRAW_OFFER = "draw?"
    const val DRAW_ACCEPT = "draw!"
    const val DRAW_DECLINE = "draw-no"

    /** Draw offers and their answers on a board are asides: they don't take a turn. */
    fun isAside(kind: Kind, id: String) =
        kind.board && (id == DRAW_OFFER || id == DRAW_ACCEPT || id == DRAW_DECLINE)

    /** The headcount a table takes, from its rules; null when the options don't read. */
    fun seats(kind: Kind, options: Map<String, Any?>): IntRange? = when (kind) {
        // Twenty-one seats 2 to 4, but only when its options read.
        Kind.TwentyOne -> TwentyOne.options(options)?.let { 2..4 }
        Kind.Durak -> Durak.options(options)?.let { 2..Durak.seatsMax(it.deck) }
        Kind.Chess, Kind.Draughts -> 2..2
    }

    // — the deals, written down once ————————————————————————————————

    /** The four side cards of [seat], shuffled off [seed] from [deck] or, without
     *  one, from the default side deck. */
    fun sideHand(seed: String, seat: Int, deck: List<String>?): List<String> =
        TableCards.shuffled(deck ?: TableCards.DEFAULT_SIDE_DECK, seed, "21:side:$seat").take(4)

    /** колода [set]-го сета: тот же сид даёт ту же колоду. */
    fun mainDeck(seed: String, set: Int): List<Int> =
        TableCards.shuffled(TableCards.MAIN_DECK, seed, "21:main:$set")

    /**
     * The label is the same for every game, so one seed and one size always give the same deck.
     */
    fun durakDeck(seed: String, size: Int): List<String> =
        TableCards.shuffled(TableCards.playingDeck(size), seed, "durak:deck")

    // — replays ———————————————————————————————————————————————————

    /** Replays [log] with what [k] knows. A dealer checks what was dealt against its
     *  seed; a seat knows only its own cards, the others show as unknown. The first
     *  entry that does not fit ends the replay. */
    fun replay(kind: Kind, options: Map<String, Any?>, n: Int, log: List<Entry>, k: Knowledge): Play = when (kind) {
        // Options that don't read fall back to the defaults here, whereas `seats` returns null for
        // them.
        Kind.TwentyOne -> replayTwentyOne(TwentyOne.options(options) ?: TwentyOne.Options(), n, log, k)
        Kind.Durak -> replayDurak(Durak.options(options) ?: Durak.Options(), n, log, k)
        Kind.Chess, Kind.Draughts -> replayBoard(kind, n, log)
    }

    /** Доска — без колоды и раздач: ходы идут по очереди, конец определяет `GameRules`.
     *  Лог читается дважды: сначала собираются ходы, затем по нему ищутся сдача,
     *  ничья и первая запись, которая не подходит. Ничья — предложение одной стороны
     *  и согласие другой; предложение живёт, пока ходит предложивший. */
    private fun replayBoard(kind: Kind, n: Int, log: List<Entry>): Play {
        // Only Chess and Draughts reach this path, and for both `game` is set, so the `!!` cannot
        // fail here.
        val game = kind.game!!
        val ids = mutableListOf<String>()
        run {
            var offer: Int? = null
            for (e in log) {
                val a = e.a; val seat = e.s
                if (seat == null || a == null || a == RESIGN) break
                if (seat !in 0 until n) break
                // A second offer while one stands falls through to the aside check below and
                // breaks the log.
                if (a == DRAW_OFFER && offer == null) { offer = seat; continue }
                if (a == DRAW_DECLINE && offer != null && offer != seat) { offer = null; continue }
                if (a == DRAW_ACCEPT || isAside(kind, a)) break
                // Seat 0 makes the first move and the seats alternate. A move from the wrong seat
                // ends the collected moves.
                if (seat != ids.size % 2) break
                ids.add(a)
                // A standing offer survives only the offerer's own moves. Once the other side
                // moves without answering, the offer lapses.
                if (offer != seat) offer = null
            }
        }
        // честный прогон — отсюда берётся первый недопустимый ход и вердикт
        var honest = GameRules.replay(game, ids)
        val play = honest.brokenAt ?: ids.size
        if (play < ids.size) honest = GameRules.replay(game, ids.take(play))
        var side = 0; var offer: Int? = null; var agreed = false; var resigned: Int? = null
        var brokenAt: Int? = null
        for ((i, e) in log.withIndex()) {
            // Nothing may follow an agreed draw or a resignation. Once all legal moves are counted
            // and the position has ended, nothing may follow either. The next entry marks the
            // break.
            if (agreed || resigned != null || (side == play && honest.end != null)) { brokenAt = i; break }
            val seat = e.s; val a = e.a
            if (seat == null || a == null || seat !in 0 until n) { brokenAt = i; break }
            if (a == RESIGN) { resigned = seat; continue }
            if (a == DRAW_OFFER && offer == null) { offer = seat; continue }
            if (a == DRAW_ACCEPT && offer != null && offer != seat) { agreed = true; continue }
            if (a == DRAW_DECLINE && offer != null && offer != seat) { offer = null; continue }
            if (isAside(kind, a)) { brokenAt = i; break }
            // Moves past the legal prefix, or from the wrong side, break at this log index. For
            // example, with moves 0..4 legal and move 5 illegal, `play` is 5 and the sixth move
            // entry breaks.
            if (side >= play || seat != side % 2) { brokenAt = i; break }
            side++; if (offer != seat) offer = null
        }
        val board = Board(ids.take(play), honest, offer, agreed)
        val stop = brokenAt ?: log.size
        val dealt = List(n) { emptyList<String>() }
        // A board seats exactly two, so the other seat is the winner.
        resigned?.let { return Play(kind, n, null, null, Wait.Over,
            End(listOf(1 - it), listOf(it), "resign"), brokenAt, stop, dealt, board) }
        val verdict = honest.end
        val end = when {
            agreed -> End(emptyList(), emptyList(), "agreement")
            verdict == null -> null
            verdict.winner == null -> End(emptyList(), emptyList(), verdict.reason)
            else -> {
                // Seat 0 plays White.
                val win = if (verdict.winner == Side.White) 0 else 1
                End(listOf(win), listOf(1 - win), verdict.reason)
            }
        }
        // While the game goes on, the side to move comes from the last legal position.
        val wait = if (end != null) Wait.Over else Wait.Seat(if (honest.last.turn == Side.White) 0 else 1)
        return Play(kind, n, null, null, wait, end, brokenAt, stop, dealt, board)
    }

    /** Everyone but the resigning [seat] wins. */
    private fun resignedEnd(n: Int, seat: Int) =
        End((0 until n).filter { it != seat }, listOf(seat), "resign")

    private fun replayTwentyOne(opts: TwentyOne.Options, n: Int, log: List<Entry>, k: Knowledge): Play {
        var s = TwentyOne.start(opts, n)
        val dealt = List(n) { mutableListOf<String>() }
        var handRead = 0
        var resigned: Int? = null
        var brokenAt: Int? = null
        for ((i, e) in log.withIndex()) {
            val turn = TwentyOne.wait(s)
            val seat = e.s; val a = e.a
            val next = when {
                // after a resignation or the end, any further entry breaks the log
                resigned != null || turn == TwentyOne.Wait.Over -> null
                seat != null && a != null -> when {
                    // A resignation leaves the state unchanged so the entry counts. Every entry
                    // after it breaks the log.
                    a == RESIGN && seat in 0 until n -> { resigned = seat; s }
                    turn is TwentyOne.Wait.Seat && seat == turn.seat ->
                        TwentyOne.read(a)?.let { act -> TwentyOne.act(s, seat, act) }
                    else -> null
                }
                // a hidden-slot answer — valid ONLY where the engine is asking FOR it
                turn == TwentyOne.Wait.Dealer -> when (e.d) {
                    "hand" -> {
                        val after = TwentyOne.applyHands(s) { slot ->
                            when (k) {
                                is Knowledge.Dealer -> sideHand(k.seed, slot, k.decks[slot])
                                is Knowledge.Seat -> when {
                                    // A spectator (`me` null) and every other slot see four
                                    // unknown cards.
                                    k.me == null || slot != k.me -> List(4) { "??" }
                                    else -> k.mine.let {
                                        // `mine` holds this seat's own side hands back to back,
                                        // four cards each, in the order the hand events arrive.
                                        // With 8 cards, the second hand reads 4..8. With only 6
                                        // cards it reads 4..6, and a third hand reads nothing.
                                        val from = handRead.coerceAtMost(it.size)
                                        val to = (handRead + 4).coerceAtMost(it.size)
                                        handRead += 4
                                        it.subList(from, to)
                                    }
                                }
                            }
                        }
                        // Unknown cards are kept out of `dealt`. If the engine refuses the hands,
                        // `after` is null and the entry breaks the log.
                        after?.let { st -> st.hands!!.forEachIndexed { slot, h -> dealt[slot].addAll(h.filter { it != "??" }) } }
                        after
                    }
                    "card" -> {
                        // A missing card or seat becomes -1, and the engine then decides whether
                        // that fits.
                        val card = e.c ?: -1
                        val by = if (seat != null) seat else -1
                        // only the dealer can check the card against its deck;
                        // a seat takes it as logged
                        if (k is Knowledge.Dealer && mainDeck(k.seed, s.set).getOrNull(s.drawn) != card) null
                        else TwentyOne.applyCard(s, by, card)
                    }
                    else -> null
                }
                else -> null
            }
            if (next != null) s = next else { brokenAt = i; break }
        }
        // This counts the entries accepted before the break, or all of them.
        val played = brokenAt ?: log.size
        resigned?.let { return Play(Kind.TwentyOne, n, s, null, Wait.Over,
            resignedEnd(n, it), brokenAt, played, dealt) }
        val wait = when (val t = TwentyOne.wait(s)) {
            is TwentyOne.Wait.Seat -> Wait.Seat(t.seat)
            TwentyOne.Wait.Dealer -> Wait.Dealer
            TwentyOne.Wait.Over -> Wait.Over
        }
        val end = s.end?.let { e ->
            val w = e.winner
            // A sets end with no winner is a draw with no losers.
            if (w == null) End(emptyList(), emptyList(), "sets")
            else End(listOf(w), (0 until n).filter { it != w }, "sets")
        }
        return Play(Kind.TwentyOne, n, s, null, wait, end, brokenAt, played, dealt)
    }

    private fun replayDurak(opts: Durak.Options, n: Int, log: List<Entry>, k: Knowledge): Play {
        var s = Durak.start(opts, n)
        val dealt = List(n) { mutableListOf<String>() }
        // read positions in the dealer's deck and in this seat's own cards
        var dealPos = 0
        var ownPos = 0
        var resigned: Int? = null
        val dealerSeed = k as? Knowledge.Dealer
        // the dealer rebuilds its deck from the seed to check the deal
        val dealerDeck = dealerSeed?.let { durakDeck(it.seed, opts.deck) }
        // deals the whole deck in order and tells who attacks first
        fun first(deck: List<String>): Pair<Int, String?>? {
            var i = 0
            val full = Durak.applyDeal(s, true, deck.last(), 0, null) { _, _ ->
                deck[i++]
            } ?: return null
            return Durak.firstAttacker(full.hands, TableCards.suitOf(deck.last()))
        }
        // The dealer draws its rebuilt deck in order across the deal and every draw. A seat reads
        // its own cards in order. Anything past the end of either list, or not visible to this
        // device, shows as "??".
        val def = Durak.Source { seat: Int, _: Boolean ->
            when (k) {
                is Knowledge.Dealer -> dealerDeck!!.getOrElse(dealPos++) { "??" }
                is Knowledge.Seat -> when {
                    k.me == null -> "??"
                    seat == k.me -> k.mine.getOrElse(ownPos++) { "??" }
                    else -> "??"
                }
            }
        }
        var brokenAt: Int? = null
        for ((i, e) in log.withIndex()) {
            val turn = Durak.wait(s)
            val seat = e.s; val a = e.a
            val next = when {
                resigned != null || turn == Durak.Wait.Over -> null
                seat != null && a != null -> when {
                    a == RESIGN && seat in 0 until n -> { resigned = seat; s }
                    // a move counts only from the seat whose turn it is
                    turn is Durak.Wait.Seat && seat == turn.seat -> Durak.read(a)?.let { Durak.act(s, seat, it) }
                    else -> null
                }
                // a seat dropping out, whoever is being waited for
                e.d == DROP -> seat?.let { Durak.drop(s, it) }
                // dealer events: valid only while the engine waits for the dealer
                turn == Durak.Wait.Dealer && e.d == "deal" -> {
                    // a dealer checks the deal against its own deck; a seat
                    // has no deck to check against and takes it as logged
                    val honest = k !is Knowledge.Dealer ||
                        (dealerDeck!!.last() == e.t && first(dealerDeck) == (e.first to e.low))
                    if (honest) Durak.applyDeal(s, true, e.t, e.first ?: -1, e.low, def) else null
                }
                turn == Durak.Wait.Dealer && e.d == "draw" -> Durak.applyDeal(s, false, null, 0, null, def)
                else -> null
            }
            if (next != null) {
                // Only dealer deal and draw entries add cards. The new cards are those past each
                // hand's previous size.
                if ((seat == null || a == null) && (e.d == "deal" || e.d == "draw")) {
                    // only the cards the deal added, and only those this device can see
                    repeat(n) { slot ->
                        dealt[slot].addAll(next.hands[slot].drop(s.hands[slot].size).filter { it != "??" })
                    }
                }
                s = next
            } else { brokenAt = i; break }
        }
        val placed = brokenAt ?: log.size
        resigned?.let { return Play(Kind.Durak, n, null, s, Wait.Over,
            resignedEnd(n, it), brokenAt, placed, dealt) }
        val wait = when (val t = Durak.wait(s)) {
            is Durak.Wait.Seat -> Wait.Seat(t.seat, t.phase)
            Durak.Wait.Dealer -> Wait.Dealer
            Durak.Wait.Over -> Wait.Over
        }
        val end = s.end?.let {
            val fool = it.fool
            // Without a fool the game is a draw, and everyone who went out is listed as a winner.
            if (fool == null) End(s.out, emptyList(), "draw")
            else End(s.out.filter { x -> x != fool }, listOf(fool), "fool")
        }
        return Play(Kind.Durak, n, null, s, wait, end, brokenAt, placed, dealt)
    }

    // — what can be played right now, and how it reads back ——————

    /** The actions [seat] may take in [p], as (id, text) pairs. */
    fun legal(p: Play, seat: Int): List<Pair<String, String>> {
        // A broken or finished log offers no actions.
        if (p.brokenAt != null || p.end != null) return emptyList()
        return when (p.kind) {
            Kind.TwentyOne -> TwentyOne.legal(p.twentyOne!!, seat).map { TwentyOne.id(it) to twentyOneText(it) }
            Kind.Durak -> Durak.legal(p.durak!!, seat).map { Durak.id(it) to durakText(it) }
            Kind.Chess, Kind.Draughts -> {
                val b = p.board!!
                // Only the seat being waited for gets moves. Draw asides are open to either seat.
                val mine = if (p.wait is Wait.Seat && p.wait.seat == seat)
                    b.replay.moves.map { it.id to it.text } else emptyList()
                mine + when {
                    // Either seat may offer when no offer stands.
                    b.offer == null ->
                        listOf(TableRules.DRAW_OFFER to "Предложить ничью")
                    // Only the other seat may answer an offer, and the offerer gets no draw
                    // actions while it stands.
                    b.offer != seat -> listOf(
                        TableRules.DRAW_ACCEPT to "Согласиться на ничью",
                        TableRules.DRAW_DECLINE to "Отказаться от ничьей",
                    )
                    else -> emptyList()
                }
            }
        }
    }

    fun allowed(p: Play, seat: Int, id: String): Boolean {
        if (p.brokenAt != null || p.end != null) return false
        if (p.kind == Kind.TwentyOne) {
            val a = TwentyOne.read(id) ?: return false
            return TwentyOne.refusal(p.twentyOne!!, seat, a) == null
        }
        // Board actions are checked against the same list shown to the player, draw asides
        // included. Card games ask the engine for a refusal.
        if (p.kind.board) return legal(p, seat).any { it.first == id }
        val a = Durak.read(id) ?: return false
        return Durak.refusal(p.durak!!, seat, a) == null
    }

    // — how an action reads to the table ————————————————————————

    /** How a twenty-one action reads at the table; a ± card shows the sign it is
     *  played with. */
    fun twentyOneText(a: TwentyOne.Action): String = when (a) {
        TwentyOne.Action.EndTurn -> "Конец хода"
        TwentyOne.Action.Stand -> "Стоп"
        is TwentyOne.Action.Play -> {
            val card = TableCards.sideText(a.card)
            // A ± card shows the sign it is played with, followed by its last character.
            if (a.card[0] != '±') card
            else "$card как " + (if (a.sign == '+') "+" else "−") + a.card.last()
        }
    }

    /** A durak action as the table reads it — «Беру», «Бито», «Покрыть … картой …». */
    fun durakText(a: Durak.Action): String = when (a) {
        Durak.Action.Take -> "Беру"
        Durak.Action.Pass -> "Бито"
        is Durak.Action.Beat -> "Покрыть " + a.pairs.joinToString(", ") {
            "${TableCards.cardText(it.first)} картой ${TableCards.cardText(it.second)}"
        }
        is Durak.Action.Cards -> (
            when (a.kind) {
                "attack" -> "Зайти с "
                "throw" -> "Подкинуть "
                else -> "Перевести "
            }
        ) + a.cards.joinToString(" ") { TableCards.cardText(it) }
    }

    /** «Бито», когда в дураке [seat] больше ничего не может; иначе null. */
    fun forced(p: Play, seat: Int): String? =
        if (p.kind == Kind.Durak && p.end == null && p.brokenAt == null &&
            Durak.onlyPass(p.durak!!, seat)) "pass" else null
}
