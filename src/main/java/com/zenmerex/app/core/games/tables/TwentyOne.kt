/*
 * A pure, immutable state machine for a card table game. Every step takes a State and returns a
 * new State, or null when the move is refused. After start, one applyHands call deals the hands.
 * Each turn is then an applyCard from the dealer followed by act calls. Both of those run settle,
 * which can pass control to endSet to score the set and either reset the rows or end the match.
 * wait, refusal and legal report who is expected and what is allowed, and id and read turn actions
 * into strings and back.
 */
package com.zenmerex.app.core.games.tables

/**
 * Двадцать одно — чистая игровая логика стола. Ход состоит из карты от дилера, не более чем
 * одного розыгрыша дополнительной карты из руки и конца хода или «стоп»; «??» — скрытая карта
 * руки. Тотал ряда — сумма значений [RowCard.v].
 */
object TwentyOne {
    const val SEATS_MIN = 2
    const val SEATS_MAX = 4
    /**
     * TARGET does two jobs: a total of exactly 20 forces a stand, and a total above 20 at stand or
     * end of turn is a bust.
     */
    const val TARGET = 20
    const val ROW_MAX = 9
    const val SETS_TO_WIN = 3
    /**
     * This caps the match by number of sets played, whatever the scores are.
     */
    const val SETS_MAX = 15

    /**
     * options accepts only whole values from 1 to 5 for this field.
     */
    data class Options(val setsToWin: Int = SETS_TO_WIN)

    /** Карта в ряду: [main] — карта от дилера (1..10); [side] — дополнительная карта из руки; [v] — её вклад в тотал. */
    data class RowCard(val main: Int? = null, val side: String? = null, val v: Int = main ?: 0)
    /**
     * The totals and rows are copied from the state as the set ended; winner is null when the set
     * was drawn and nobody scored.
     */
    data class SetEnd(val winner: Int?, val totals: List<Int>, val rows: List<List<RowCard>> = emptyList())

    /**
     * Every per-seat list has length n. drawn counts the dealer cards given in the current turn
     * and goes back to 0 whenever the turn passes.
     */
    data class State(
        val opts: Options,
        val n: Int,
        val hands: List<List<String>>?,  // null — ещё не раздавал дилер
        val score: List<Int>,
        val set: Int,
        val rows: List<List<RowCard>>,
        val stood: List<Boolean>,
        val bust: List<Boolean>,
        val turn: Int,
        val dealt: Boolean,              // у ходящего уже есть карта в этом ходу
        val played: Boolean,             // в этом ходу уже был розыгрыш
        val drawn: Int,
        val sets: List<SetEnd>,
        val end: End?,
    )

    data class End(val winner: Int?) // null — ничья

    sealed interface Wait {
        data object Dealer : Wait
        data class Seat(val seat: Int) : Wait
        data object Over : Wait
    }

    sealed interface Action {
        /** [card] — дополнительная карта из руки; [sign] нужен только у карт с «±». */
        data class Play(val card: String, val sign: Char? = null) : Action
        data object Stand : Action
        data object EndTurn : Action
    }

    fun options(o: Map<String, Any?>): Options? {
        // A missing or non-numeric value falls back to 3. For example, 2.5 fails the %1 test and 6
        // fails the range, so both return null.
        val s = (o["setsToWin"] as? Number)?.toDouble() ?: SETS_TO_WIN.toDouble()
        return if (s % 1 != 0.0 || s < 1 || s > 5) null else Options(s.toInt())
    }

    /** Пустой стол на [n] мест: руки ещё не розданы, первый сет, ход у места 0. */
    fun start(opts: Options, n: Int): State = State(
        opts, n, null, List(n) { 0 }, 0, List(n) { emptyList() }, List(n) { false }, List(n) { false },
        turn = 0, dealt = false, played = false, drawn = 0, sets = emptyList(), end = null,
    )

    fun total(row: List<RowCard>): Int {
        var t = 0
        for (c in row) t += c.v
        return t
    }
    private fun totals(s: State): List<Int> = s.rows.map(::total)
    /**
     * The starting seat rotates with the set: with n=3, set 4 starts at seat 1.
     */
    private fun starterOf(s: State, set: Int): Int = set % s.n

    fun wait(s: State): Wait = when {
        s.end != null -> Wait.Over
        // The dealer is expected before hands exist and again at the start of every turn, until
        // applyCard sets dealt.
        s.hands == null || !s.dealt -> Wait.Dealer
        else -> Wait.Seat(s.turn)
    }

    private fun endSet(s0: State, winner: Int?): State {
        val score = s0.score.mapIndexed { i, v -> if (i == winner) v + 1 else v }
        val sets = s0.sets + SetEnd(winner, totals(s0), s0.rows)
        // Only the set winner's score grows, so once best reaches setsToWin, leaders[0] is that
        // seat.
        val best = score.max()
        val leaders = score.indices.filter { score[it] == best }
        if (best >= s0.opts.setsToWin) return s0.copy(score = score, sets = sets, end = End(leaders[0]))
        // After SETS_MAX sets the single leader wins. A tie among leaders gives End(null).
        if (sets.size >= SETS_MAX) return s0.copy(score = score, sets = sets, end = End(leaders.singleOrNull()))
        val set = s0.set + 1
        // The hands are kept, so side cards played in earlier sets stay spent.
        return s0.copy(
            score = score, set = set,
            rows = List(s0.n) { emptyList() }, stood = List(s0.n) { false },
            bust = List(s0.n) { false }, turn = starterOf(s0, set),
            dealt = false, played = false, drawn = 0, sets = sets,
        )
    }

    /** Подводит итог после хода: единственный не перебравший или заполненный ряд без перебора
     *  выигрывает сет; набравший [TARGET] встаёт. При [turnOver] или вставшем ходящем ход переходит
     *  к следующему не вставшему; если таких нет, сет выигрывает единственный лучший тотал. */
    private fun settle(s0: State, from: Int, turnOver: Boolean): State {
        val t = totals(s0)
        val active = (0 until s0.n).filter { !s0.bust[it] }
        // The last seat that has not bust wins the set, whether or not it has stood.
        if (active.size == 1) return endSet(s0, active[0])
        // A full row that is still at 20 or less wins the set at once; the lowest seat index is
        // checked first.
        active.firstOrNull { s0.rows[it].size >= ROW_MAX && t[it] <= TARGET }?.let { return endSet(s0, it) }
        // Reaching exactly TARGET stands the seat automatically.
        val stood = s0.stood.mapIndexed { i, v -> v || (!s0.bust[i] && t[i] == TARGET) }
        val s1 = s0.copy(stood = stood)
        // After a dealer card or a play the turn stays with the mover, unless that move just stood
        // them.
        if (!turnOver && !stood[from]) return s1
        val open2 = active.filter { !stood[it] }
        // When every active seat has stood, only a unique best total wins. Totals 18 and 18 give a
        // null winner, and the set is drawn.
        if (open2.isEmpty()) {
            val mx = active.maxOf { t[it] }
            return endSet(s1, active.filter { t[it] == mx }.singleOrNull())
        }
        // The search goes clockwise from from+1 and wraps, so at i=n the mover itself is
        // considered last.
        for (i in 1..s0.n) {
            val x = (from + i) % s0.n
            if (x in open2) return s1.copy(turn = x, dealt = false, played = false, drawn = 0)
        }
        return s1.copy(turn = from, dealt = false, played = false, drawn = 0)
    }

    fun applyHands(s: State, hand: (Int) -> List<String>): State? {
        if (s.end != null || s.hands != null) return null
        val hands = (0 until s.n).map(hand)
        // Each hand must be exactly four cards, and each must be "??" or a card accepted by
        // TableCards.isSideCard.
        if (hands.any { h -> h.size != 4 || h.any { it != "??" && !TableCards.isSideCard(it) } }) return null
        return s.copy(hands = hands, turn = starterOf(s, 0))
    }

    fun applyCard(s: State, seat: Int, c: Int): State? {
        // Only one dealer card is allowed per turn, and only for the seat whose turn it is.
        if (s.end != null || s.hands == null || s.dealt || seat != s.turn) return null
        // Values from 1 to 10 are accepted.
        if (c < 1 || c >= 11) return null
        val rows = s.rows.mapIndexed { i, r -> if (i == seat) r + RowCard(c) else r }
        return settle(s.copy(rows = rows, dealt = true, drawn = s.drawn + 1), seat, false)
    }

    /** Вклад дополнительной карты в тотал ряда; null — у карты «±» не указан знак. */
    fun sideValue(card: String, sign: Char?): Int? {
        // The magnitude is the last digit and the first character gives the sign. For example,
        // "-3" gives -3, and "±4" with '-' gives -4.
        val v = card.last().digitToInt()
        return when (card[0]) {
            '-' -> -v
            '±' -> when (sign) { '+' -> v; '-' -> -v; else -> null }
            else -> v
        }
    }

    fun refusal(s: State, seat: Int, a: Action): String? {
        val w = wait(s)
        // The result is a refusal code; null means the action is allowed.
        if (w !is Wait.Seat) return if (w is Wait.Over) "over" else "dealing"
        if (w.seat != seat) return "not_your_turn"
        // Stand and EndTurn are always allowed on your own turn once the dealer card has arrived.
        if (a !is Action.Play) return null
        if (s.played) return "played"
        if (s.rows[seat].size >= ROW_MAX) return "row_full"
        val hand = s.hands!![seat]
        // «??» — скрытая карта: ею можно сыграть любую дополнительную карту.
        if (a.card !in hand && "??" !in hand) return "not_held"
        if (sideValue(a.card, a.sign) == null) return "sign"
        return null
    }

    fun act(s: State, seat: Int, a: Action): State? {
        if (refusal(s, seat, a) != null) return null
        // The total is taken before the action. The bust test happens only at stand or end of
        // turn, so a total over 20 can still be lowered by a minus card in the same turn.
        val t = total(s.rows[seat])
        return when (a) {
            is Action.Play -> {
                val hand0 = s.hands!!
                val me = hand0[seat].toMutableList()
                val idx = me.indexOf(a.card)
                // The exact card is used if it is held; otherwise one hidden "??" slot is used up.
                me.removeAt(if (idx >= 0) idx else me.indexOf("??"))
                // refusal has already rejected a missing sign, so sideValue returns a value here.
                val rc = RowCard(null, a.card, sideValue(a.card, a.sign)!!)
                val hands = hand0.mapIndexed { i, h -> if (i == seat) me else h }
                val rows = s.rows.mapIndexed { i, r -> if (i == seat) r + rc else r }
                settle(s.copy(hands = hands, rows = rows, played = true), seat, false)
            }
            else -> if (t > TARGET)
                // Standing or ending the turn while over TARGET marks the seat as bust instead of
                // stood.
                settle(s.copy(bust = s.bust.mapIndexed { i, v -> v || i == seat }), seat, true)
            else if (a == Action.Stand)
                settle(s.copy(stood = s.stood.mapIndexed { i, v -> v || i == seat }), seat, true)
            else settle(s, seat, true)
        }
    }

    fun id(a: Action): String = when (a) {
        is Action.Play -> if (a.card[0] == '±') "play:${a.card}:${a.sign}" else "play:${a.card}"
        Action.Stand -> "stand"
        Action.EndTurn -> "end"
    }
    fun read(id: String): Action? {
        val n = id.trim()
        if (n == "end") return Action.EndTurn
        if (n == "stand") return Action.Stand
        // The sign may be an ASCII hyphen or a Unicode minus; a minus in the card name is
        // normalized on the next line.
        val m = Regex("^play:([^:]+)(?::([+\\-−]))?$").find(n) ?: return null
        val card = m.groupValues[1].replace('−', '-')
        if (!TableCards.isSideCard(card)) return null
        val sign = when (m.groupValues[2]) { "+" -> '+'; "-", "−" -> '-'; else -> null }
        // A sign must be present exactly when the card starts with ±.
        if ((card[0] == '±') != (sign != null)) return null
        return Action.Play(card, sign)
    }

    fun legal(s: State, seat: Int): List<Action> {
        // EndTurn is used as the probe because a non-Play action passes refusal whenever it is
        // this seat's turn.
        if (refusal(s, seat, Action.EndTurn) != null) return emptyList()
        // Only visible cards are offered, each distinct card once, and a ± card is offered as two
        // actions, one per sign.
        val play = if (s.played || s.rows[seat].size >= ROW_MAX) emptyList() else
            s.hands!![seat].filter { it != "??" }.distinct().flatMap { c ->
                if (c[0] == '±') listOf(Action.Play(c, '+'), Action.Play(c, '-')) else listOf(Action.Play(c))
            }
        return play + Action.EndTurn + Action.Stand
    }
}
