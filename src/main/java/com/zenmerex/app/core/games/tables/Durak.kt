package com.zenmerex.app.core.games.tables

/**
 * Durak rules engine. Cards are the short strings [TableCards] reads
 * ("??" stands for a card that is not shown).
 *
 * State is immutable: every move returns a new [State], or null when the
 * move is refused.
 *
 * Turn structure: a bout holds up to [capOf] cards on the table. It ends once
 * nobody may add: beaten cards are discarded, taken ones join the defender's
 * hand. Hands then refill from the talon in [drawOrder], the defender last.
 */
object Durak {

    const val HAND = 6
    private const val FIRST_CAP = 5   // table limit in the first bout
    private const val CAP = 6         // table limit in every later bout

    data class Options(
        val mode: String = "throw",   // throw | transfer (perevodnoj)
        val deck: Int = 36,
        val throwIn: String = "all",  // all | neighbors (only the defender's next seat)
    ) { val transfer: Boolean get() = mode == "transfer" }

    fun options(o: Map<String, Any?>): Options? {
        val mode = (o["mode"] as? String) ?: "throw"
        val deck = (o["deck"] as? Number)?.toInt() ?: 36
        val throwIn = (o["throwIn"] as? String) ?: "all"
        if (mode != "throw" && mode != "transfer") return null
        if (deck !in TableCards.DECK_SIZES) return null
        if (throwIn != "all" && throwIn != "neighbors") return null
        return Options(mode, deck, throwIn)
    }

    /** Most seats the deck can deal a full hand to, six at most. */
    fun seatsMax(deck: Int): Int = minOf(6, deck / HAND)

    /** Does [def] beat [att] under trump suit [trump]? */
    fun beats(def: String, att: String, trump: Char?): Boolean = when {
        TableCards.suitOf(def) == TableCards.suitOf(att) ->
            TableCards.rankOf(def) > TableCards.rankOf(att)
        trump != null && TableCards.suitOf(def) == trump -> true
        else -> false
    }

    data class Pair(val a: String, val d: String? = null)

    /** A pending refill: the seats in drawing order, whether the defender
     *  took, and who defended. */
    data class Drawing(val order: List<Int>, val took: Boolean, val defender: Int)

    data class End(val fool: Int?)  // null seat — nobody is left the fool

    data class State(
        val opts: Options,
        val n: Int,
        val hands: List<List<String>>,
        val talon: Int,
        val trumpCard: String?,
        val dealt: Boolean,
        val attacker: Int,
        val defender: Int,
        val table: List<Pair>,
        val taking: Boolean,
        val passed: List<Int>,
        val bout: Int,
        val drawing: Drawing?,
        val discard: Int,
        val out: List<Int>,
        val end: End?,
        /** Seats thrown off mid-game: their cards went to the discard, but
         *  their place at the table did not. */
        val gone: List<Int> = emptyList(),
    ) {
        val trump: Char? get() = trumpCard?.let(TableCards::suitOf)
    }

    /** Whom the game waits for next. */
    sealed interface Wait {
        data object Dealer : Wait
        data class Seat(val seat: Int, val phase: String) : Wait   // lead | throw | defend
        data object Over : Wait
    }

    fun start(opts: Options, n: Int): State = State(
        opts, n, List(n) { emptyList() }, opts.deck, null, false,
        attacker = 0, defender = 1 % n, table = emptyList(), taking = false,
        passed = emptyList(), bout = 0, drawing = null, discard = 0,
        out = emptyList(), end = null,
    )

    /** The next seat after [from] that still holds cards; [from] itself when none does. */
    private fun nextActive(s: State, from: Int, hands: List<List<String>> = s.hands): Int {
        for (i in 1..s.n) {
            val c = (from + i) % s.n
            if (hands[c].isNotEmpty()) return c
        }
        return from
    }

    /** Attacks on the table that are not beaten yet. */
    private fun unbeaten(s: State): Int = s.table.count { it.d == null }

    private fun capOf(s: State): Int = if (s.bout == 0) FIRST_CAP else CAP

    /** Who may add to the bout, in order: the attacker, then every other seat
     *  holding cards, going round from the defender. The neighbors variant
     *  keeps only the defender's next active seat after the attacker. */
    private fun attackers(s: State): List<Int> {
        val order = mutableListOf(s.attacker)
        for (i in 1 until s.n) {
            val c = (s.defender + i) % s.n
            if (c == s.attacker || c == s.defender || s.hands[c].isEmpty()) continue
            if (s.opts.throwIn == "neighbors") {
                if (c == nextActive(s, s.defender)) order.add(c)
            } else order.add(c)
        }
        return order
    }

    /** How many more cards may go on the table this bout. */
    private fun room(s: State): Int {
        // The defender's hand, less what it still has to beat, caps the count.
        val defenderNeed = unbeaten(s)
        return minOf(capOf(s) - s.table.size, s.hands[s.defender].size - defenderNeed)
    }

    /** The first seat that may still add a card; null when nobody may. */
    private fun thrower(s: State): Int? {
        if (room(s) <= 0) return null
        return attackers(s).firstOrNull { it !in s.passed && s.hands[it].isNotEmpty() }
    }

    /** Refill order: the attacker, the other seats still in going round from
     *  the defender, the defender last; gone seats skipped. */
    private fun drawOrder(s: State): List<Int> {
        val out = mutableListOf(s.attacker)
        for (i in 1 until s.n) {
            val c = (s.defender + i) % s.n
            if (c == s.attacker || c == s.defender || c in s.out) continue
            out.add(c)
        }
        return (out + s.defender).filterNot { it in s.gone }
    }

    fun wait(s: State): Wait {
        if (s.end != null) return Wait.Over
        if (!s.dealt || s.drawing != null) return Wait.Dealer
        if (s.table.isEmpty()) return Wait.Seat(s.attacker, "lead")
        if (!s.taking && unbeaten(s) > 0) return Wait.Seat(s.defender, "defend")
        return Wait.Seat(
            thrower(s) ?: error("durak: a bout nobody may add to was not ended"),
            "throw",
        )
    }

    // ——— actions ———

    sealed interface Action {
        /** The defender takes the table. */
        data object Take : Action
        /** A thrower adds nothing more. */
        data object Pass : Action
        /** attack | throw | transfer — one rank for attack, a rank on the
         *  table for throw, the table's rank for transfer */
        data class Cards(val kind: String, val cards: List<String>) : Action
        /** defend — (attackCard, defenseCard) pairs */
        data class Beat(val pairs: List<kotlin.Pair<String, String>>) : Action
    }

    fun id(a: Action): String = when (a) {
        Action.Take -> "take"
        Action.Pass -> "pass"
        is Action.Beat -> "beat:" + a.pairs.joinToString("+") { (at, de) -> "$at/$de" }
        is Action.Cards -> a.kind + ":" + a.cards.joinToString("+")
    }

    /** Reads an action id as [id] writes it; null when it is malformed. */
    fun read(id: String): Action? {
        val s = id.trim()
        if (s == "take") return Action.Take
        if (s == "pass") return Action.Pass
        val m = Regex("""^(attack|throw|transfer|beat):(.+)$""").find(s) ?: return null
        val cards = m.groupValues[2].split('+').map { it.trim() }.filter { it.isNotEmpty() }
        if (cards.isEmpty()) return null
        if (m.groupValues[1] == "beat") {
            val pairs = cards.map { pair ->
                val parts = pair.split('/')
                if (parts.size != 2 || !parts.all(TableCards::isCard)) return null
                parts
            }
            return Action.Beat(pairs.map { it[0] to it[1] })
        }
        if (!cards.all(TableCards::isCard)) return null
        return Action.Cards(m.groupValues[1], cards)
    }

    /** Orders cards with trumps last, then by rank, then by name. */
    fun byRank(trump: Char?): Comparator<String> = compareBy(
        { if (trump != null && TableCards.suitOf(it) == trump) 1 else 0 },
        { TableCards.rankOf(it) }, { it },
    )

    fun legal(s: State, seat: Int): List<Action> {
        val w = wait(s)
        if (w !is Wait.Seat || w.seat != seat) return emptyList()
        // "??" cards are opaque: legality is set over the cards we KNOW exist.
        val hand = s.hands[seat].filterNot { it == "??" }.distinct().sortedWith(byRank(s.trump))
        return when (w.phase) {
            "lead" -> hand.map { Action.Cards("attack", listOf(it)) }
                .filter { isLegal(s, seat, it) }
            "throw" -> (hand.map { Action.Cards("throw", listOf(it)) }
                .filter { isLegal(s, seat, it) } + Action.Pass)
            else -> {
                val open = s.table.filter { it.d == null }.map { it.a }
                val beats = open.flatMap { att ->
                    hand.map { def -> Action.Beat(listOf(att to def)) }
                }.filter { isLegal(s, seat, it) }
                val transfers = hand.map { Action.Cards("transfer", listOf(it)) }
                    .filter { isLegal(s, seat, it) }
                beats + transfers + Action.Take
            }
        }
    }

    private fun isLegal(s: State, seat: Int, a: Action): Boolean = refusal(s, seat, a) == null

    /** True when passing is the seat's only legal action. */
    fun onlyPass(s: State, seat: Int): Boolean {
        val acts = legal(s, seat)
        return acts.size == 1 && acts[0] == Action.Pass
    }

    /** Why [a] may not be taken — null when it may. */
    fun refusal(s: State, seat: Int, a: Action): String? {
        val w = wait(s)
        if (w !is Wait.Seat) return if (w is Wait.Over) "over" else "dealing"
        if (w.seat != seat) return "not_your_turn"
        val hand = s.hands[seat]
        return when (a) {
            Action.Take -> if (w.phase == "defend") null else "not_now"
            Action.Pass -> if (w.phase == "throw") null else "not_now"
            is Action.Cards -> when (a.kind) {
                "attack" -> when {
                    w.phase != "lead" -> "not_now"
                    a.cards.isEmpty() || !holds(hand, a.cards) -> "not_held"
                    a.cards.map(TableCards::rankOf).toSet().size != 1 -> "one_rank"
                    a.cards.size > minOf(capOf(s), s.hands[s.defender].size) -> "too_many"
                    else -> null
                }
                "throw" -> {
                    // Ranks already on the table, beaten or not.
                    val onTable = s.table.flatMap { listOfNotNull(it.a, it.d) }
                        .map(TableCards::rankOf).toSet()
                    when {
                        w.phase != "throw" -> "not_now"
                        a.cards.isEmpty() || !holds(hand, a.cards) -> "not_held"
                        a.cards.any { TableCards.rankOf(it) !in onTable } -> "rank"
                        a.cards.size > room(s) -> "too_many"
                        else -> null
                    }
                }
                "transfer" -> {
                    // Transfer: nothing beaten yet, every card of the rank
                    // already led, and a next seat that can hold the bout.
                    when {
                        !s.opts.transfer -> "no_transfer"
                        w.phase != "defend" -> "not_now"
                        s.table.any { it.d != null } -> "beaten"
                        a.cards.isEmpty() || !holds(hand, a.cards) -> "not_held"
                        (a.cards + s.table.map { it.a })
                            .any { TableCards.rankOf(it) != TableCards.rankOf(s.table[0].a) } -> "rank"
                        else -> {
                            val next = nextActive(s, seat)
                            val cards = s.table.size + a.cards.size
                            when {
                                // The next seat must hold at least as many
                                // cards as the bout will have.
                                next != seat && s.hands[next].size >= cards && cards <= capOf(s) -> null
                                else -> "too_many"
                            }
                        }
                    }
                }
                else -> "unknown"
            }
            is Action.Beat -> {
                val open = s.table.filter { it.d == null }.map { it.a }
                when {
                    w.phase != "defend" -> "not_now"
                    a.pairs.isEmpty() || !holds(hand, a.pairs.map { it.second }) -> "not_held"
                    a.pairs.map { it.first }.toSet().size != a.pairs.size -> "not_open"
                    a.pairs.any { it.first !in open } -> "not_open"
                    a.pairs.any { !beats(it.second, it.first, s.trump) } -> "does_not_beat"
                    else -> null
                }
            }
        }
    }

    /** All [cards] are in [hand] (a hidden card may stand in), none twice. */
    private fun holds(hand: List<String>, cards: List<String>): Boolean =
        without(hand, cards) != null && cards.toSet().size == cards.size

    /** [hand] less [cards], a "??" standing in for a card not shown; null when one is missing. */
    private fun without(hand: List<String>, cards: List<String>): List<String>? {
        val out = hand.toMutableList()
        for (c in cards) {
            val i = out.indexOf(c).takeIf { it >= 0 } ?: out.indexOf("??")
            if (i < 0) return null
            out.removeAt(i)
        }
        return out
    }

    /** Pure move application — [refusal] decides legality; an illegal action
     *  returns null. */
    fun act(s: State, seat: Int, a: Action): State? {
        if (refusal(s, seat, a) != null) return null
        val hand = s.hands[seat]
        return when (a) {
            Action.Take -> normalize(s.copy(taking = true, passed = emptyList()))
            Action.Pass -> normalize(s.copy(passed = s.passed + seat))
            is Action.Cards -> if (a.kind == "transfer") {
                val next = nextActive(s, seat)
                val left = without(hand, a.cards)!!
                normalize(s.copy(
                    hands = s.withHand(seat, left),
                    attacker = seat, defender = next,
                    table = s.table + a.cards.map { Pair(it) },
                    passed = emptyList(),
                ))
            } else {
                val left = without(hand, a.cards)!!
                normalize(s.copy(
                    hands = s.withHand(seat, left),
                    table = s.table + a.cards.map { Pair(it) },
                    passed = emptyList(),
                ))
            }
            is Action.Beat -> {
                val table = s.table.map { p ->
                    if (p.d != null) p
                    else a.pairs.firstOrNull { it.first == p.a }?.let { p.copy(d = it.second) } ?: p
                }
                val left = without(hand, a.pairs.map { it.second })!!
                normalize(s.copy(hands = s.withHand(seat, left), table = table, passed = emptyList()))
            }
        }
    }

    private fun State.withHand(seat: Int, hand: List<String>): List<List<String>> =
        hands.mapIndexed { i, h -> if (i == seat) hand else h }

    /** End the bout once the actions so far allow it (beaten cards are
     *  discarded, taken ones join the defender's hand); when hands must
     *  refill from the talon, the draw is left pending in [State.drawing]. */
    private fun normalize(s: State): State {
        if (s.end != null || !s.dealt || s.drawing != null) return s
        if (s.table.isEmpty()) return s
        val ended = s.taking || unbeaten(s) <= 0
        if (!ended) return s
        // A bout is only ended once nobody may add.
        if (thrower(s) != null) return s
        // The table clears: taken cards join the defender's hand, beaten
        // ones go to the discard.
        val cards = s.table.flatMap { listOfNotNull(it.a, it.d) }
        val hands = if (s.taking) s.withHand(s.defender, s.hands[s.defender] + cards) else s.hands
        val order = drawOrder(s)
        val cleared = s.copy(
            hands = hands, table = emptyList(), taking = false, passed = emptyList(),
            discard = s.discard + if (s.taking) 0 else cards.size,
        )
        val must = cleared.talon > 0 && order.any { cleared.hands[it].size < HAND }
        val post = Drawing(order, s.taking, s.defender)
        return if (!must) nextBout(cleared, post) else cleared.copy(drawing = post)
    }

    /** Finish a refill: a defender who did not take and still holds cards
     *  attacks next, else the next active seat does. Once the talon is empty,
     *  seats left without cards go out (seats thrown off the game are gone,
     *  not out); the game ends when at most one seat holds cards. */
    private fun nextBout(s: State, d: Drawing): State {
        val emptied = if (s.talon == 0) {
            (d.order + (0 until s.n)).distinct()
                .filter { s.hands[it].isEmpty() && it !in s.out && it !in s.gone }
        } else emptyList()
        val out = s.out + emptied
        val live = (0 until s.n).filter { s.hands[it].isNotEmpty() }
        return if (s.talon == 0 && live.size <= 1) {
            s.copy(drawing = null, out = out, end = End(live.firstOrNull()))
        } else {
            val newAttacker = if (!d.took && s.hands[d.defender].isNotEmpty()) d.defender
                else nextActive(s, d.defender)
            s.copy(
                drawing = null, out = out,
                attacker = newAttacker,
                defender = nextActive(s, newAttacker),
                bout = s.bout + 1,
            )
        }
    }

    /** Throw a seat off the game: its cards go to the discard and turns skip
     *  it. Null when the seat cannot be dropped or fewer than two other seats
     *  would stay in. */
    fun drop(s: State, seat: Int): State? {
        if (s.end != null || !s.dealt || seat !in 0 until s.n ||
            seat in s.gone || seat in s.out) return null
        val current = (0 until s.n).count { it != seat && it !in s.gone && it !in s.out }
        if (current < 2) return null
        val s2 = s.copy(
            hands = s.withHand(seat, emptyList()),
            gone = s.gone + seat,
            discard = s.discard + s.hands[seat].size,
            passed = s.passed - seat,
            drawing = s.drawing?.let { d -> d.copy(order = d.order - seat) },
        )
        s2.drawing?.let { return dropDraw(s2, it) }
        // The defender left mid-bout: every card on the table goes to the
        // discard, then hands refill.
        if (s2.table.isNotEmpty() && seat == s.defender) {
            val cards = s2.table.flatMap { listOfNotNull(it.a, it.d) }
            val settled = s2.copy(
                table = emptyList(), taking = false, passed = emptyList(),
                discard = s2.discard + cards.size,
            )
            return dropDraw(settled, Drawing(drawOrder(settled), false, seat))
        }
        // Between bouts: the game may be over, else the roles move past the
        // dropped seat.
        if (s2.table.isEmpty()) {
            val live = (0 until s.n).filter { s2.hands[it].isNotEmpty() }
            if (s2.talon == 0 && live.size <= 1) {
                return s2.copy(end = End(live.firstOrNull()))
            }
            val newAttacker = if (seat == s.attacker) nextActive(s2, seat) else s.attacker
            return s2.copy(attacker = newAttacker, defender = nextActive(s2, newAttacker))
        }
        // Otherwise the bout goes on; normalize ends it once nobody may add.
        return normalize(s2)
    }

    private fun dropDraw(s2: State, d: Drawing): State {
        val pending = s2.talon > 0 && d.order.any { s2.hands[it].size < HAND }
        return if (pending) s2.copy(drawing = d) else nextBout(s2.copy(drawing = null), d)
    }

    /** The seat holding the lowest known trump, and that card; seat 0 and
     *  null when no hand shows a trump. */
    fun firstAttacker(hands: List<List<String>>, trump: Char): kotlin.Pair<Int, String?> {
        var best: kotlin.Pair<Int, String>? = null
        hands.forEachIndexed { i, hand ->
            for (c in hand) if (c != "??" && TableCards.suitOf(c) == trump &&
                (best == null || TableCards.rankOf(c) < TableCards.rankOf(best!!.second)))
                best = i to c
        }
        return (best ?: (0 to null))
    }

    /** Where dealt cards come from; [last] marks the talon's final card. */
    fun interface Source {
        fun next(seat: Int, last: Boolean): String
    }

    /** Deals the first hands when [deal] is set, else draws the pending
     *  refill; null when that cannot be done. */
    fun applyDeal(s: State, deal: Boolean, t: String?, first: Int, low: String?, source: Source): State? {
        return if (deal) {
            if (s.dealt || s.n * HAND > s.opts.deck || t == null ||
                !TableCards.isCard(t)) return null
            val hands = List(s.n) { mutableListOf<String>() }
            var last = s.opts.deck
            repeat(HAND) { for (seat in 0 until s.n) {
                last -= 1
                val c = source.next(seat, last == 0)
                // The opaque final card IS the revealed trump card.
                hands[seat].add(if (last == 0 && c == "??") t else c)
            } }
            if (first !in 0 until s.n) return null
            // The first attacker's low trump takes the place of a hidden card.
            if (low != null && low !in hands[first]) {
                val x = hands[first].indexOf("??")
                if (x < 0) return null
                hands[first][x] = low
            }
            s.copy(hands = hands, talon = last, trumpCard = t, dealt = true,
                attacker = first, defender = (first + 1) % s.n)
        } else {
            val d = s.drawing ?: return null
            var talon = s.talon
            val hands = s.hands.map { it.toMutableList() }
            for (seat in d.order) while (talon > 0 && hands[seat].size < HAND) {
                talon -= 1
                val c = source.next(seat, talon == 0)
                hands[seat].add(if (talon == 0 && c == "??") s.trumpCard!! else c)
            }
            // A hidden last card of the talon is the trump card.
            nextBout(s.copy(hands = hands, talon = talon), d)
        }
    }
}
