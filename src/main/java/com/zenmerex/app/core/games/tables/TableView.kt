/*
 * TableView turns one TableItem and the play state derived from it for a chosen seat into what a
 * table screen shows: who moves, whether the game is over or stuck, seat labels, and Russian
 * status and result lines for twenty-one, durak, chess and draughts. The fields play, stuck,
 * result and turn are computed once, in declaration order, when the view is built. turn reads over
 * and stuck, so it must stay below them. Every other member is a getter recomputed from those
 * fields and the table on each access, so a changed table needs a new view.
 */
package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.text.ruPlural

/** Всё, что экран стола показывает поверх [TableRules]: имена, места, строки статуса. */
class TableView(
    val table: TableItem,
    /** Чьими глазами смотреть на стол. У зрителя глаз нет. */
    val me: Int? = table.humanSeat,
) {
    /**
     * The state is built for this seat only, so looking through another seat needs a new
     * TableView.
     */
    val play = table.play(me)
    val kind get() = table.kind
    val n get() = table.seats.size
    val s21 get() = play.twentyOne

    /** Почему партия не идёт дальше: "rules" — записана по более новым правилам,
     *  "broken" — в журнале есть ход, который здесь не принимается. */
    val stuck: String? = when {
        // The rules check comes first, so a table that is both newer and has a broken entry
        // reports "rules".
        table.newer -> "rules"
        play.brokenAt != null -> "broken"
        else -> null
    }

    /** Итог партии: из записи, а если его там нет — из [TableRules.Play.end]. */
    val result: TableItem.Result? = table.result ?: play.end?.let {
        // When the record has no result, one is made from play.end, with the log size as the move
        // count, updatedAt as the time and a null last field.
        TableItem.Result(it.winners, it.losers, it.reason, table.log.size, table.updatedAt, null)
    }
    val over get() = result != null

    /** Чьё место сейчас ходит; пока партия не идёт — никто. */
    val turn: Int? = if (!over && stuck == null && !table.waiting && !table.closed) {
        (play.wait as? TableRules.Wait.Seat)?.seat
    } else null

    /**
     * Unlike turn, dealing ignores waiting and closed, so it can be true while turn is null.
     */
    val dealing get() = !over && stuck == null && play.wait == TableRules.Wait.Dealer

    val waiting get() = table.waiting && !over

    /**
     * A spectator is never host. Otherwise the host flag counts, or a table json with no "viewer"
     * key. seats[me] assumes me is a valid seat index.
     */
    val isHost get() = me != null && (table.seats[me].host || table.json["viewer"] == null)
    val askedHere get() = me != null && !isHost && table.seats[me].pending
    /**
     * My seat counts as left once someone stands in for it. myTurn and outcome then treat me as
     * not playing.
     */
    val iLeft get() = me != null && table.seats[me].standIn != null

    /** Мой ход — если только за меня уже не сидит кто-то другой. */
    val myTurn get() = me != null && turn == me && !iLeft

    /** Остальные места по порядку хода, начиная со следующего за моим. */
    val others: List<Int> get() = (1 until n).map { ((me ?: 0) + it) % n }

    fun seat(i: Int) = table.seats[i]

    /**
     * My own seat is always "Вы". Human names are cut to the first name, assistant names stay
     * whole, and nameless seats fall back by pending, then human.
     */
    fun nameOf(i: Int): String {
        if (me != null && i == me) return "Вы"
        val raw = seat(i).name?.let { if (seat(i).human) Delegations.firstName(it) else it }
        raw?.let { return it }
        return when {
            seat(i).pending -> "Свободное место"
            seat(i).human -> "Друг"
            else -> "Ассистент"
        }
    }

    /**
     * Other seats get the genitive of nameOf, e.g. "ход " plus that form.
     */
    fun whoseMove(i: Int) = if (me != null && i == me) "ваш ход" else "ход ${Delegations.genitive(nameOf(i))}"

    fun assistantOf(i: Int): String? = seat(i).assistant

    // --- двадцать одно ------------------------------------------------------

    fun row(i: Int) = s21?.rows?.getOrNull(i) ?: emptyList()
    /**
     * A seat with no row, or no twenty-one state, totals an empty list.
     */
    fun total(i: Int) = TwentyOne.total(row(i))
    fun stood(i: Int) = s21?.stood?.getOrNull(i) == true
    fun bust(i: Int) = s21?.bust?.getOrNull(i) == true
    fun score(i: Int) = s21?.score?.getOrNull(i) ?: 0
    /**
     * With no hand data a seat is drawn as holding 4 cards.
     */
    fun handCount(i: Int) = s21?.hands?.getOrNull(i)?.size ?: 4

    /** Своя рука без закрытых карт "??". */
    val myHand: List<String>
        get() {
            // A spectator has no hand. Hidden cards "??" are dropped from mine.
            val h = s21?.hands?.getOrNull(me ?: return emptyList()) ?: return emptyList()
            return h.filterNot { it == "??" }
        }

    val setsToWin get() = s21?.opts?.setsToWin ?: 3
    /**
     * The stored set is 0-based, so set 0 shows as set 1.
     */
    val setNo get() = (s21?.set ?: 0) + 1

    /** Первый сет, ни одной карты в рядах. */
    val atStart get() = s21?.let { it.set == 0 && it.sets.isEmpty() && it.rows!!.all { r -> r.isEmpty() } } ?: false

    /**
     * played is only reported on my own turn.
     */
    val playedThisTurn get() = s21?.played == true && myTurn

    /**
     * Order matters: a bust flag wins, then over 20, then exactly 20. So total 18 while stood and
     * off turn gives Stood, and 18 on one's turn gives Turn.
     */
    fun sumOf(i: Int): Sum = when {
        bust(i) -> Sum.Red
        total(i) > 20 && (stood(i) || turn != i) -> Sum.Red
        total(i) == 20 -> Sum.Gold
        total(i) > 20 -> Sum.Red
        turn != i -> if (stood(i)) Sum.Stood else Sum.Plain
        else -> Sum.Turn
    }

    /**
     * "ровно 20" needs a non-empty row. Over 20 outranks the stood label.
     */
    fun sumLabel(i: Int): String? = when {
        total(i) == 20 && row(i).isNotEmpty() -> "ровно 20"
        total(i) > 20 -> "перебор"
        stood(i) -> "стоп"
        else -> null
    }

    /**
     * Moves come from TableRules.legal for my seat and only on my turn, so the !! holds.
     */
    val legal: List<Pair<String, String>>
        get() = if (myTurn) TableRules.legal(play, me!!) else emptyList()

    /** Мой ход, а у меня перебор. */
    val myOver: Boolean get() = myTurn && me != null && total(me) > 20

    /** Карты из руки, после которых перебора уже не будет. */
    fun saving(): List<String> {
        // Only on my turn with a total above 20. A "±" card subtracts its last digit: at 23, "±3"
        // gives 20 and is kept, while "±2" gives 21 and is not. Other cards add sideValue, with
        // null taken as 0.
        if (!myOver) return emptyList()
        val t = total(me!!)
        return myHand.filter { c ->
            if (c[0] == '±') t - c.last().digitToInt() <= 20
            else (TwentyOne.sideValue(c, null) ?: 0) + t <= 20
        }
    }

    /** Две строки под игрой: крупная и тихая. */
    fun status(timeLeft: String?): Pair<String, String> {
        // The checks run in priority order: a result beats a stuck game, stuck beats dealing, and
        // dealing beats any turn text.
        if (over) return resultTitle() to resultLine()
        if (stuck == "rules") return "Обновите приложение" to "эта партия по новым правилам"
        if (stuck != null) return "Партия остановлена" to "в записи ход, который здесь не принимается"
        if (atStart && dealing) return "Раздаём руки" to "партия до $setsToWin ${winsWord(setsToWin)}"
        if (dealing) return "Раздаём" to (turn?.let(::whoseMove) ?: "карта из колоды")
        // When over 20 on my turn, the quiet line lists every saving card joined by "или", or says
        // none helps.
        if (me != null && myOver) {
            val left = total(me)
            val s = saving()
            val said = if (s.isEmpty()) "своя карта не спасёт"
                       else "сыграйте ${s.joinToString(" или ") { TableCards.sideText(it) }}"
            return "$left — перебор" to said
        }
        // Without a timer, the quiet line tells whether my own card was played this turn.
        if (myTurn) return "Ваш ход" to when {
            timeLeft == null -> if (playedThisTurn) "своя карта сыграна" else "можно сыграть свою карту"
            else -> "осталось $timeLeft"
        }
        if (me != null && total(me) == 20 && turn != null) return "Ровно 20 — стоп" to whoseMove(turn)
        if (me != null && stood(me) && turn != null) {
            return "Вы стоите на ${total(me)}" to whoseMove(turn)
        }
        if (turn != null) return "Ход ${Delegations.genitive(nameOf(turn))}" to "сет $setNo · счёт ${scoreLine()}"
        // No line applies, e.g. while the table is waiting.
        return "" to ""
    }

    /** Свой счёт против лучшего из остальных; за зрителем — просто по порядку мест. */
    fun scoreLine(): String = me?.let { own ->
        "${score(own)} : ${others.maxOfOrNull(::score) ?: 0}"
    } ?: (0 until n).joinToString(" : ") { score(it).toString() }

    // --- дурак --------------------------------------------------------------

    val dk: Durak.State? get() = play.durak
    /**
     * When the options do not parse, default Options are used, so deck and transfer always have
     * values.
     */
    val durakOpts get() = Durak.options(table.options) ?: Durak.Options()

    val trumpCard get() = dk?.trumpCard
    val trump get() = dk?.trump
    /**
     * Talon and discard counts fall back to 0 with no durak state.
     */
    val stock get() = dk?.talon ?: 0
    val beaten get() = dk?.discard ?: 0
    val pairs: List<Durak.Pair> get() = dk?.table ?: emptyList()

    /**
     * A seat with no hand counts as holding 0 cards, which transferTo reads as out of cards.
     */
    fun cardsOf(i: Int) = dk?.hands?.getOrNull(i)?.size ?: 0

    /** Своя рука без закрытых карт, по старшинству с учётом козыря. */
    val myCards: List<String>
        get() = dk?.hands?.getOrNull(me ?: return emptyList())
            ?.filterNot { it == "??" }?.sortedWith(Durak.byRank(trump)) ?: emptyList()

    /**
     * Phase is the string "lead", "defend" or "throw" from the seat wait, and is null otherwise.
     */
    val phase get() = (play.wait as? TableRules.Wait.Seat)?.phase
    val attacker get() = dk?.attacker
    val defender get() = dk?.defender
    val taking get() = dk?.taking == true

    /** Выбывшие места в порядке выхода. */
    val outSeats get() = dk?.out ?: emptyList()

    /**
     * Actions come from Durak.legal only on my turn, so the !! holds.
     */
    private val myActions: List<Durak.Action>
        get() = if (myTurn) dk?.let { Durak.legal(it, me!!) } ?: emptyList() else emptyList()

    /** Карты, которыми сейчас можно сыграть. */
    val playable: Set<String>
        get() = myActions.flatMap {
            // Cards from Cards actions and the beating card of each Beat action are merged into
            // one set.
            when (it) {
                is Durak.Action.Cards -> it.cards
                is Durak.Action.Beat -> it.pairs.map { p -> p.second }
                else -> emptyList()
            }
        }.toSet()

    /** Номера пар на столе, которые можно побить этой картой. */
    fun beatTargets(card: String): List<Int> =
        myActions.filterIsInstance<Durak.Action.Beat>()
            .filter { it.pairs[0].second == card }
            .mapNotNull { b -> pairs.indexOfFirst { it.a == b.pairs[0].first && it.d == null }.takeIf { it >= 0 } }

    /**
     * Only a one-card transfer action with exactly this card counts.
     */
    fun canTransfer(card: String): Boolean =
        myActions.any { it is Durak.Action.Cards && it.kind == "transfer" && it.cards == listOf(card) }

    /**
     * The first character is the rank. The result includes the card itself if it is playable.
     */
    fun sameRank(card: String) = myCards.filter { it[0] == card[0] && it in playable }
    val canPass get() = Durak.Action.Pass in myActions
    val canTake get() = Durak.Action.Take in myActions

    /** Ближайший следом за мной, у кого ещё есть карты. */
    val transferTo: Int?
        get() = (1 until n).map { (it + (me ?: return null)) % n }.firstOrNull { cardsOf(it) > 0 }

    /** Достоинства карт на столе, от младшего к старшему. */
    val tableRanks: List<Char>
        get() = pairs.flatMap { p -> listOfNotNull(p.a[0], p.d?.get(0)) }
            .distinct().sortedBy { "23456789TJQKA".indexOf(it) }

    /**
     * Checks run in priority order: over, stuck, dealing, then my own phases, then other seats'
     * turns.
     */
    fun durakStatus(timeLeft: String?): Pair<String, String> {
        // A time suffix is added only to lines shown on my turn.
        val t = timeLeft?.let { " · $it" } ?: ""
        // over means result is non-null. A loser sees their leftover cards; everyone else sees
        // placeLine.
        if (over) return "Партия окончена" to
            if (me != null && me in (result!!.losers)) "у вас ${cardsWord(cardsOf(me))}" else placeLine()
        if (stuck == "rules") return "Обновите приложение" to "эта партия по новым правилам"
        if (stuck != null) return "Партия остановлена" to "в записи ход, который здесь не принимается"
        if (dealing && pairs.isEmpty()) {
            // The trump is named only while dealing the first bout with an empty table; a missing
            // trump reads "под колодой".
            if ((dk?.bout ?: 0) == 0) {
                val trump = trump?.let { TableCards.suitWord(it) } ?: "под колодой"
                return "Раздаём" to "по шесть карт · козырь $trump"
            }
        }
        if (dealing) return "Добираем" to "из колоды по шесть"
        if (myTurn && phase == "lead") return "Ваш ход" to "ходите любой картой$t"
        if (myTurn && phase == "defend") {
            // Transfer is offered only when the option is on, a later seat still has cards, and
            // some playable card can be transferred.
            transferTo?.takeIf { durakOpts.transfer && playable.any { card -> canTransfer(card) } }?.let {
                return "Отбивайтесь" to "или переведите → ${Delegations.dative(nameOf(it))}$t"
            }
            // The attacker's first name is prefixed, then the undefended attack cards.
            val who = attacker?.let { "${Delegations.firstName(nameOf(it))}: " } ?: ""
            return "Отбивайтесь" to "$who${pairs.filter { it.d == null }.joinToString(" ") { cardWord(it.a) }}$t"
        }
        // The attacker throws while the defender is not taking; a taking defender gets the
        // "вдогонку" line below.
        if (myTurn && phase == "throw" && me == attacker && !taking) {
            return "Подкиньте или бито" to "${ranksWords(tableRanks)}$t"
        }
        if (myTurn && phase == "throw" && taking) {
            return "Подкиньте вдогонку" to "${nameOf(defender!!)} берёт · ${ranksWords(tableRanks)}"
        }
        if (myTurn && phase == "throw") return "Можно подкинуть" to ranksWords(tableRanks)

        // While another seat defends, attacker is expected to be set.
        if (turn != null && phase == "defend") return "Отбивается ${nameOf(turn)}" to
            (if (attacker == me) "ходите вы" else "ходит ${nameOf(attacker!!)}")
        if (turn != null && taking) return "${nameOf(defender!!)} берёт" to "подкидывают вдогонку"
        if (turn != null) return "Ход ${Delegations.genitive(nameOf(turn))}" to (if (phase == "lead") "заходит" else "подкидывает")
        return "" to ""
    }

    /** Каким я вышел и что это была за игра. */
    private fun placeLine(): String {
        // My place in the exit order. ORDINAL_M covers six places; index 6 becomes "7-м".
        val idx = me?.let(outSeats::indexOf)?.takeIf { it >= 0 }
        val base = "$n ${ruPlural(n, "игрок", "игрока", "игроков")} · " +
            (if (durakOpts.transfer) "переводной" else "подкидной")
        return idx?.let { "Вы вышли ${ORDINAL_M.getOrElse(it) { "${it + 1}-м" }} · " + base } ?: base
    }

    // --- места --------------------------------------------------------------

    fun placeOf(i: Int, now: Long): Place {
        // Order sets priority: me as host, me seated, other host, assistants, seated humans, then
        // pending seats by invitation, declined and gone.
        val s = seat(i)
        if (me != null && i == me && s.host) return Place.Host
        if (me != null && i == me && !s.pending) return Place.Me
        if (s.host) return Place.Host
        if (!s.pending && !s.human) {
            // Ассистент друга — если он не хозяина и не мой.
            val owner = table.seats.firstOrNull { it.host }?.person
            // An assistant is the host's or mine when it has no person, or shares the host's
            // person or my seat's person.
            if (s.person == null || s.person == owner || s.person == me?.let { seat(it).person }) return Place.OwnAssistant
            return Place.FriendAssistant
        }
        if (!s.pending) return Place.Seated
        // Приглашение без ответа дольше 15 минут.
        if (s.invited != null) return if (s.invitedAt?.let { now - it > 15 * 60_000 } == true) Place.NoAnswer else Place.Asked
        // Declined and gone seats are shown only to the host; guests see them as free.
        if (isHost && s.declined != null) return Place.Declined
        if (isHost && s.gone != null) return Place.Gone
        return Place.Free
    }

    /** Первое свободное неприглашённое место, если у хозяина есть ссылка. */
    val linkPlace: Int?
        get() = takeIf { isHost }?.table?.link?.let {
            // Only a host whose table has a link gets a place, the first pending seat not yet
            // invited.
            table.seats.indices.firstOrNull { i -> seat(i).pending && seat(i).invited == null }
        }

    /** Подпись под портретом места. */
    fun placeName(i: Int): String = when (placeOf(i, 0)) {
        // placeOf gets now = 0 here, which only affects Asked versus NoAnswer, and both share one
        // branch.
        Place.Me, Place.Host -> if (me == null || i != me) seat(i).name ?: "Хозяин" else "Вы"
        Place.Asked, Place.NoAnswer -> seat(i).name?.let(Delegations::firstName) ?: "Друг"
        Place.Declined -> seat(i).declined?.name?.let(Delegations::firstName) ?: "Друг"
        Place.Gone -> seat(i).gone?.name?.let(Delegations::firstName) ?: "Друг"
        // For the host, the link seat reads "По ссылке" and the other free seats "Позвать".
        Place.Free -> if (!isHost) "Свободно" else if (i == linkPlace) "По ссылке" else "Позвать"
        else -> nameOf(i)
    }

    /** Слово под именем на портрете. */
    fun placeWord(i: Int, now: Long): String? = when (placeOf(i, now)) {
        Place.Me -> "за столом"
        Place.Host -> "хозяин"
        // Minutes are shown only after a full minute: 150 000 ms gives "ждём · 2 мин", 30 000 ms
        // just "ждём".
        Place.Asked -> seat(i).invitedAt?.let { t -> "ждём · ${(now - t) / 60_000} мин".takeIf { (now - t) >= 60_000 } } ?: "ждём"
        Place.NoAnswer -> seat(i).invitedAt?.let { "не отвечает · ${(now - it) / 60_000} мин" } ?: "не отвечает"
        Place.Declined -> "не сможет"
        Place.Gone -> "не за столом"
        Place.Free -> null
        Place.Seated -> "за столом"
        Place.OwnAssistant -> "ассистент"
        Place.FriendAssistant -> {
            // The label names the human seat with the same person, in the instrumental case.
            seat(i).person?.let { who ->
                table.seats.firstOrNull { it.human && it.person == who }?.name?.let { "с ${Delegations.instrumental(it)}" }
            } ?: "ассистент друга"
        }
    }

    val maxSeats: Int
        get() = when (kind) {
            // Durak's limit depends on the deck size; twenty-one allows 4 seats, chess and
            // draughts 2.
            TableRules.Kind.Durak -> Durak.seatsMax(durakOpts.deck)
            TableRules.Kind.TwentyOne -> 4
            TableRules.Kind.Chess, TableRules.Kind.Draughts -> 2
        }

    val seatedCount: Int get() = table.seats.count { !it.pending }

    val freePlaces: List<Int> get() = table.seats.indices.filter { seat(it).pending && seat(it).invited == null }

    val askedNames: List<String> get() = table.seats.filter { it.pending && it.invited != null }.mapNotNull { it.name }

    val hostName: String get() = table.seats.firstOrNull { it.host }?.name ?: "хозяин стола"

    /** Имя хозяина в винительном падеже. */
    val hostAwaited: String get() = table.seats.firstOrNull { it.host }?.name?.trim()?.substringBefore(' ')
        ?.takeIf(String::isNotBlank)?.let(Delegations::accusative) ?: "хозяина стола"

    /** [rulesLine] без цвета фигур. */
    val rulesShort: String get() = when (kind) {
        // For durak this drops the "соседи" option and the timer. Other kinds strip colourWord
        // from rulesLine.
        TableRules.Kind.Durak -> buildList {
            add(if (durakOpts.transfer) "Переводной" else "Подкидной")
            add(durakOpts.deck.toString())
        }.joinToString(" · ")
        else -> rulesLine.split(" · ").filterNot { it == colourWord }.joinToString(" · ")
    }

    val rulesLine: String
        get() {
            // The timer is shown only when it is above 0.
            val timed = "${table.timer} с".takeIf { table.timer > 0 }
            val opts = when (kind) {
                TableRules.Kind.Durak -> buildList {
                    add(if (durakOpts.transfer) "Переводной" else "Подкидной")
                    add(durakOpts.deck.toString())
                    if (durakOpts.throwIn == "neighbors") add("соседи")
                }
                TableRules.Kind.TwentyOne -> listOf("До $setsToWin ${winsWord(setsToWin)}")
                TableRules.Kind.Chess -> listOf("Классика", colourWord)
                TableRules.Kind.Draughts -> listOf("Русские", colourWord)
            }
            // У досок таймер от минуты показывается в минутах.
            val clock = timed.takeIf { !kind.board }
            // For boards, 90 s shows as "1 мин" and 45 s as "45 с". Other kinds keep raw seconds.
            val moment = if (kind.board && table.timer > 0)
                table.timer.let { if (it < 60) "$it с" else "${it / 60} мин" } else null
            return (opts + listOfNotNull(clock ?: moment)).joinToString(" · ")
        }

    /** Чем играю я; пока стол ждёт — выбор хозяина, у гостя наоборот. */
    private val colourWord: String
        get() {
            // Once playing, seat 0 plays white and the rest black. While waiting, the colour
            // option applies, flipped for a guest, and "по жребию" is never flipped.
            if (!table.waiting && me != null) return if (me == 0) "белые" else "чёрные"
            val chosen = when (table.options["color"] as? String) {
                "black" -> "чёрные"
                "random" -> "по жребию"
                else -> "белые"
            }
            if (isHost) return chosen
            return when (chosen) {
                "белые" -> "чёрные"
                "чёрные" -> "белые"
                else -> chosen
            }
        }

    // --- концовка -----------------------------------------------------------

    enum class Outcome { Won, Lost, Drawn, Cancelled }

    /**
     * Order: cancelled, draw, my win unless someone stands in, spectator as drawn, else lost.
     */
    val outcome: Outcome? get() = result?.let { r ->
        when {
            table.cancelled -> Outcome.Cancelled
            r.draw -> Outcome.Drawn
            me != null && me in r.winners && !iLeft -> Outcome.Won
            me == null -> Outcome.Drawn
            else -> Outcome.Lost
        }
    }

    val iResigned: Boolean get() = result?.let { it.reason == "resign" && me != null && me in it.losers } == true

    /** Первое место-ассистент среди остальных, иначе просто следующее. */
    val opponent: Int? get() = others.firstOrNull { seat(it).kind == "assistant" } ?: others.firstOrNull()

    /** Число полных ходов: ходы сторон без побочных записей и сдачи, по два на ход. */
    val fullMoves: Int get() {
        // Entries need a seat and an action, and asides and resignations are skipped. (moves + 1)
        // / 2 turns 5 into 3 and 4 into 2.
        val moves = table.log.count { it.s != null && it.a != null && !TableRules.isAside(table.kind, it.a!!) && it.a != "resign" }
        return (moves + 1) / 2
    }

    fun resultTitle(): String {
        val r = result ?: return ""
        if (table.cancelled) return "Партия отменена"
        if (r.draw) return "Ничья"
        // With more than two seats, a resignation names the first loser, with the verb form chosen
        // by Delegations.feminine.
        if (r.reason == "resign" && n > 2) {
            r.losers.firstOrNull()?.let {
                return if (me == null || it != me) {
                    val f = Delegations.firstName(nameOf(it))
                    "$f ${if (Delegations.feminine(f)) "сдалась" else "сдался"}"
                } else "Вы сдались"
            }
            return "Партия окончена"
        }
        val w = r.winners.firstOrNull()
        if (me != null && w == me && !iLeft) return "Вы победили!"
        w?.let { nameOf(it).let(Delegations::firstName) }?.let {
            val f = Delegations.feminine(it)
            // Durak with more than two seats uses "выиграл"; every other case uses "победил".
            return "$it " + if (kind == TableRules.Kind.Durak && n > 2) (if (f) "выиграла" else "выиграл") else if (f) "победила" else "победил"
        }
        return "Партия окончена"
    }

    fun resultLine(): String {
        val r = result ?: return ""
        if (table.cancelled) return "за столом было пустое место — не в статистике"
        // Only durak reaches this branch, since it is neither a board game nor twenty-one.
        if (r.reason == "resign" && !kind.board && kind != TableRules.Kind.TwentyOne) {
            val loser = r.losers.firstOrNull()
            return when {
                loser == me -> "Вы сдались"
                else -> "${loser?.let(::nameOf)?.let(Delegations::firstName) ?: "Соперник"} " +
                    if (loser?.let(::nameOf)?.let(Delegations::feminine) == true) "сдалась" else "сдался"
            }
        }
        return when (kind) {
            TableRules.Kind.Durak -> "${if (durakOpts.transfer) "переводной" else "подкидной"} · ${durakOpts.deck} карт"
            // Scores [3, 1] with me = 1 give "1 : 3 по сетам". A spectator sees the top score
            // against the best score.
            TableRules.Kind.TwentyOne -> s21?.let {
                "${me?.let(it.score::get) ?: it.score.max()} : ${it.score.filterIndexed { i, _ -> me == null || i != me }.maxOrNull() ?: 0} по сетам"
            } ?: ""
            // Mate quotes the move number from fullMoves; other endings quote the move count.
            TableRules.Kind.Chess -> if (r.reason == "checkmate")
                "мат на $fullMoves-м ходу" else "шахматы · $fullMoves ${ruPlural(fullMoves, "ход", "хода", "ходов")}"
            TableRules.Kind.Draughts -> "шашки · $fullMoves ${ruPlural(fullMoves, "ход", "хода", "ходов")}"
        }
    }

    /** Последняя прощальная реплика не от меня. */
    val endSay: TableItem.Say?
        get() = if (over) table.says.lastOrNull { it.s != me && it.end && it.kind == null }
        else null

    /**
     * Реплика над местом — или нет. В конце партии видны только прощальные; в игре
     * реплика с видом держится [BUBBLE_MS], обычная — пока она свежая по ходам или по времени.
     */
    fun bubbleOf(i: Int, now: Long): TableItem.Say? {
        // Only the latest say from this seat is considered.
        val say = table.says.filter { it.s == i }.lastOrNull() ?: return null
        if (over) return say.takeIf { it.end }
        // A say with a kind shows for BUBBLE_MS. A plain one stays while within 3 log entries of
        // its n, or for under 24 000 ms.
        if (say.kind != null) return if (now - say.at < BUBBLE_MS) say else null
        return say.takeIf { say.n >= table.log.size - 3 || now - say.at < 24_000 }
    }

    companion object {
        /**
         * The lifetime of a bubble for a say with a kind, in milliseconds.
         */
        const val BUBBLE_MS = 6_000L

        /**
         * Indexed by exit place, starting at 0.
         */
        val ORDINAL_M = listOf("первым", "вторым", "третьим", "четвёртым", "пятым", "шестым")

        /**
         * Keys are the rank characters used as the first character of card codes.
         */
        private val RANK_PLURAL = mapOf('2' to "двойки", '3' to "тройки", '4' to "четвёрки", '5' to "пятёрки",
            '6' to "шестёрки", '7' to "семёрки", '8' to "восьмёрки", '9' to "девятки",
            'T' to "десятки", 'J' to "вальты", 'Q' to "дамы", 'K' to "короли", 'A' to "тузы")

        fun winsWord(n: Int): String = ruPlural(n, "победы", "побед", "побед")

        fun cardsWord(n: Int): String = "$n ${ruPlural(n, "карта", "карты", "карт")}"

        /** Карта текстом; U+FE0E не даёт масти стать эмодзи. */
        fun cardWord(c: String): String =
            TableCards.rankText(c) + (c.getOrNull(1)?.let { TableCards.suitSign(it) } ?: "") + "\ufe0e"

        /**
         * An empty list reads "нечем".
         */
        fun ranksWords(ranks: List<Char>): String =
            ranks.joinToString(" и ") { RANK_PLURAL[it] ?: it.toString() }.ifEmpty { "нечем" }
    }

    /**
     * The kinds of seat state that placeName and placeWord label.
     */
    enum class Place { Free, Asked, NoAnswer, Seated, Declined, Gone, OwnAssistant, FriendAssistant, Host, Me }

    /**
     * The colour class for a twenty-one total, picked by sumOf.
     */
    enum class Sum { Plain, Turn, Stood, Gold, Red }
}
