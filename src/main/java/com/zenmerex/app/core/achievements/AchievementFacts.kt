package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.plans.PlanItem
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray

/**
 * Извлечение фактов для достижений из состояния приложения. Чистая функция.
 *
 * Факты, входных данных для которых нет (`null` в [Inputs]), в результат не попадают.
 */
object AchievementFacts {
    const val GAMES = "games.finished"
    const val DRY_21 = "games.twentyone.dry"
    const val COMEBACK_21 = "games.twentyone.comeback"
    const val WIN_21 = "games.won.twentyone"
    const val WIN_STRONG = "games.won.strong"
    const val BIG_DURAK = "games.durak.big"
    const val EPAULETS = "games.durak.epaulets"
    const val WIN_DURAK = "games.won.durak"
    const val WIN_DRAUGHTS = "games.won.draughts"
    const val WIN_CHESS = "games.won.chess"
    const val WIN_TRANSFER = "games.won.transfer"
    const val WIN_STREAK = "games.won.streak"
    const val REVENGE = "games.revenge"
    const val ROUT = "games.rout"
    const val RESIGNED = "games.resigned"
    const val ROUT_PIECES = 10

    const val ASSISTANTS = "assistants"
    const val GROUPS = "groups"
    const val MOVIES = "movies.rated"
    const val MEMORIES = "memories"
    const val TALKS = "talks"
    const val SCREENS = "screens"
    const val ASSISTANT_DAYS = "assistants.days"
    const val POMODOROS = "pomodoros"
    const val DAYS = "days.streak"
    const val PLANS_DONE = "plans.done"

    const val MARK_TALK = "talk"
    const val MARK_SCREEN = "screen"
    const val MARK_MEMORY = "memory"

    /** Входные данные; `null` — факт не считается. */
    data class Inputs(
        val state: AchievementState,
        val now: Long,
        val games: List<GameItem>? = null,
        /** Настольные столы (дурак, двадцать одно, шашки) — в тот же «сыграно», что и игры. */
        val tables: List<TableItem>? = null,
        val assistants: List<AssistantSeen>? = null,
        val groups: List<Long>? = null,
        val movies: List<MovieItem>? = null,
        val plans: List<PlanItem>? = null,
    )

    /** Минимум полей ассистента для фактов «помощники» и «дни с помощником». */
    data class AssistantSeen(val key: String, val createdAt: Long)

    /** Значение факта: прогресс и моменты, когда достигнут каждый следующий шаг. */
    data class Fact(val progress: Int, val steps: List<Reach>) {
        /** Момент достижения цели [goal] или null, если она ещё не достигнута. */
        fun reached(goal: Int): Reach? = steps.getOrNull(goal - 1)

        companion object {
            val NONE = Fact(0, emptyList())

            fun count(steps: List<Reach>): Fact = Fact(steps.size, steps)
        }
    }

    /** Момент достижения шага: время, ссылка на объект и ассистент. */
    data class Reach(val at: Long, val ref: String? = null, val assistant: String? = null)

    fun of(i: Inputs): Map<String, Fact> {
        return buildMap<String, Fact> {
            // Tables are only read when games is non-null. Tables alone give no game facts.
            i.games?.let { putAll(games(it, i.tables ?: emptyList())) }
            // An empty list puts no ASSISTANTS or ASSISTANT_DAYS key at all, unlike the other
            // inputs, where an empty list gives a count of 0.
            i.assistants?.takeIf { it.isNotEmpty() }?.let { items ->
                val sorted = items.sortedBy { it.createdAt }
                put(ASSISTANTS, Fact.count(sorted.map { Reach(it.createdAt, assistant = it.key) }))
                // Дни с появления первого ассистента, не больше 400.
                val first = sorted.first()
                // Whole days, rounded down, and clamped to 0..400. A createdAt in the future gives
                // 0. Example: 2.5 days gives 2.
                val reached = ((i.now - first.createdAt) / DAY_MS).toInt().coerceIn(0, 400)
                // These step times are computed as the first createdAt plus N days, not taken from
                // any recorded event.
                put(ASSISTANT_DAYS, Fact(reached, (1..reached).map {
                    Reach(first.createdAt + it * DAY_MS, assistant = first.key)
                }))
            }
            i.groups?.let { put(GROUPS, Fact.count(it.sorted().map { at -> Reach(at) })) }
            i.movies?.let { items ->
                // Видел = поставил оценку или отметил просмотренным.
                put(MOVIES, Fact.count(
                    items.filter { it.rating != null || it.state.seen }
                        .sortedBy { it.updatedAt }
                        .map { Reach(it.updatedAt, ref = "movie:${it.id}") },
                ))
            }
            i.plans?.let { items ->
                put(PLANS_DONE, Fact.count(
                    items.mapNotNull { plan ->
                        // Без doneAt берётся updatedAt, если план отмечен выполненным.
                        val at = plan.doneAt ?: plan.updatedAt.takeIf { plan.done || plan.doneDates.isNotEmpty() }
                        at?.let { it to plan }
                    }.sortedBy { (at, _) -> at }.map { (at, plan) -> Reach(at, ref = "plan:${plan.id}") },
                ))
            }
            // Pomodoros, days and marks come from state, so they are always in the result whatever
            // the optional inputs hold.
            put(POMODOROS, Fact.count(
                i.state.pomodoros.entries.sortedBy { it.value }.map { Reach(it.value, ref = "pomodoro:${it.key}") },
            ))
            put(DAYS, days(i.state.days, i.now))
            // Разовые отметки: разговор, экран, память.
            listOf(
                MARK_TALK to TALKS,
                MARK_SCREEN to SCREENS,
                MARK_MEMORY to MEMORIES,
            ).forEach { (mark, key) ->
                val m = i.state.marks[mark]
                put(key, if (m == null) Fact.NONE else Fact.count(listOf(Reach(m.at, ref = m.ref, assistant = m.assistant))))
            }
        }
    }

    @Suppress("LongParameterList")
    private data class Ended(
        val at: Long,
        val ref: String,
        val assistant: String?,
        val won: Boolean,
        val lost: Boolean,
        /** Победа сдачей соперника. */
        val resigned: Boolean,
        val strong: Boolean,
        val draughts: Boolean = false,
        val chess: Boolean = false,
        val rout: Boolean = false,
        /** Стол (настолки): по нему считаются факты стола. */
        val table: TableItem? = null,
    )

    /**
     * Завершённый стол с ассистентами как [Ended]; отменённый, незавершённый стол, стол без
     * места человека или без ассистентов — null.
     */
    private fun endedTable(t: TableItem): Ended? {
        if (t.cancelled) return null
        val result = t.result ?: return null
        val mine = t.humanSeat ?: return null
        val others = t.seats.filter { it.kind == "assistant" }
        if (others.isEmpty()) return null
        /**
         * A human who left the seat is counted as having resigned. That is always a loss and never
         * a win.
         */
        val resigned = t.seats[mine].left != null
        val won = !resigned && !result.draw && mine in result.winners
        val lost = resigned || mine in result.losers
        /**
         * Every assistant seat needs a non-empty list of models, all of them strong. Here others
         * is known to be non-empty.
         */
        val strong = others.all { seat ->
            val models = (seat.json["models"] as? JsonArray)?.mapNotNull { it.str }.orEmpty()
            models.isNotEmpty() && models.all { strongModel(it) }
        }
        // Ассистенты того же человека, что на моём месте; ассистенты без человека — только
        // если на моём месте не гость.
        val meAtTable = t.seats[mine].person != null && !t.seats[mine].host
        val counterparts = others.filter { if (it.person == null) !meAtTable else it.person == t.seats[mine].person }
        return Ended(
            at = result.at,
            ref = "game:${t.id}",
            assistant = counterparts.singleOrNull()?.assistant,
            won = won,
            lost = lost,
            // Победа сдачей, и сдавались только ассистенты.
            resigned = won && result.reason == "resign" && result.losers.all { t.seats[it].kind == "assistant" },
            strong = strong,
            draughts = t.kind == TableRules.Kind.Draughts,
            chess = t.kind == TableRules.Kind.Chess,
            // «Разгром»: победа в шашках, у человека на доске не меньше [ROUT_PIECES] шашек.
            rout = won && t.kind == TableRules.Kind.Draughts &&
                (t.asBoardGameOf(mine)?.let { piecesOf(it, if (mine == 0) Side.White else Side.Black) } ?: 0) >= ROUT_PIECES,
            table = t,
        )
    }

    private fun games(all: List<GameItem>, tables: List<TableItem>): Map<String, Fact> {
        val ended = (all.filter { it.result != null && it.humanSide != null && it.assistant != null }
                .map { g ->
                    val won = g.result!!.winner == g.humanSide
                    Ended(
                        at = g.result!!.at,
                        ref = "game:${g.id}",
                        assistant = g.assistant!!.assistant,
                        won = won,
                        lost = g.result!!.winner != null && !won,
                        resigned = won && g.result!!.reason == "resign",
                        strong = strongPlayer(g.player(g.humanSide!!.other)),
                        draughts = g.kind == GameKind.Draughts,
                        chess = g.kind == GameKind.Chess,
                        rout = g.kind == GameKind.Draughts &&
                            won &&
                            piecesOf(g, g.humanSide!!) >= ROUT_PIECES,
                    )
                } + tables.mapNotNull(::endedTable))
            .sortedBy { it.at }
        val steps = ended.map { Reach(it.at, ref = it.ref, assistant = it.assistant) }
        val draughtsWon = ended.filter { it.won && it.draughts }.map { Reach(it.at, ref = it.ref, assistant = it.assistant) }
        val chessWon = ended.filter { it.won && it.chess }.map { Reach(it.at, ref = it.ref, assistant = it.assistant) }
        val strongWon = ended.filter { it.won && it.strong }.map { Reach(it.at, ref = it.ref, assistant = it.assistant) }
        val rout = ended.filter { it.rout }.map { Reach(it.at, ref = it.ref, assistant = it.assistant) }
        val resigned = ended.filter { it.resigned }.map { Reach(it.at, ref = it.ref, assistant = it.assistant) }
        // Полоса побед подряд: текущая длина и момент достижения каждой новой длины.
        var run = 0
        val strongWonStreak = mutableListOf<Reach>()
        // Any game that is not a win resets the run, draws included. The progress is the run still
        // open at the end, and the steps record the longest run ever reached. Example: W W L W
        // gives progress 1 and two steps.
        ended.forEach {
            if (it.won) {
                run++
                if (run > strongWonStreak.size) strongWonStreak += Reach(it.at, ref = it.ref, assistant = it.assistant)
            } else {
                run = 0
            }
        }
        // «Реванш» — победа над ассистентом, которому проиграна последняя партия с ним.
        val winByAssistant = mutableMapOf<String, MutableList<Reach>>()
        // Holds the last finished result against each assistant: false means the last game was
        // lost, true means it was won, and null means a draw. A win only counts as revenge when
        // the entry is false. So loss-then-win counts, but loss, draw, win does not.
        val lostToAssistant = mutableMapOf<String, Boolean?>()
        val revenge = mutableListOf<Reach>()
        ended.forEach { ev ->
            val rr = Reach(ev.at, ref = ev.ref, assistant = ev.assistant)
            // Table facts are collected before the assistant check below. They still count when no
            // single assistant can be credited.
            ev.table?.let { t ->
                tableFactsOf(t, ev).forEach { key -> winByAssistant.getOrPut(key) { mutableListOf() } += rr }
            }
            val a = ev.assistant ?: return@forEach
            if (ev.won) {
                if (lostToAssistant[a] == false) revenge += rr
                lostToAssistant[a] = true
            } else {
                lostToAssistant[a] = if (ev.lost) false else null
            }
        }
        val base = mapOf(
            GAMES to Fact.count(steps),
            WIN_DRAUGHTS to Fact.count(draughtsWon),
            WIN_CHESS to Fact.count(chessWon),
            WIN_STRONG to Fact.count(strongWon),
            WIN_STREAK to Fact(run, strongWonStreak),
            REVENGE to Fact.count(revenge),
            ROUT to Fact.count(rout),
            RESIGNED to Fact.count(resigned),
        )
        // These keys are always present, with a count of 0 when nothing matched.
        val table = listOf(WIN_21, DRY_21, COMEBACK_21, WIN_DURAK, BIG_DURAK, WIN_TRANSFER, EPAULETS)
            .associateWith { Fact.count(winByAssistant[it] ?: emptyList()) }
        return base + table
    }

    /** Факты стола, за которым играл человек: дурак и двадцать одно. */
    private fun tableFactsOf(t: TableItem, ev: Ended): List<String> {
        val mine = t.humanSeat ?: return emptyList()
        val out = mutableListOf<String>()
        when (t.kind) {
            TableRules.Kind.Durak -> {
                // Стол на четверых и больше: засчитывается сам сбор, если человек не ушёл.
                if (t.seats.size >= 4 && t.seats[mine].left == null) out += BIG_DURAK
                if (!ev.won) return out
                out += WIN_DURAK
                // Последний ход человека, кроме «пас» и «беру».
                var lastAction: String? = null
                val idx = t.log.indexOfLast {
                    it.s == mine && it.a != null && it.a != "pass" && it.a != "take"
                }
                if (idx >= 0) lastAction = t.log[idx].a
                val mode = t.options["mode"]
                if (mode == "transfer") out += WIN_TRANSFER
                // «Погоны»: дурак — ассистент, а последний ход человека — одни шестёрки.
                val cards = lastAction?.substringAfter(':')?.split('+')
                    ?.map { tok -> tok.substringAfter('/') }.orEmpty()
                // The reason must be "fool", and the loser must be exactly one assistant seat.
                val lastBitOfFool = t.result?.reason == "fool" &&
                    t.result?.losers?.singleOrNull()?.let { t.seats[it].kind == "assistant" } == true
                if (lastBitOfFool && cards.isNotEmpty() && cards.all { it.startsWith("6") }) {
                    out += EPAULETS
                }
            }
            TableRules.Kind.TwentyOne -> {
                if (!ev.won) return out
                out += WIN_21
                val sets = t.play(mine).twentyOne?.sets ?: emptyList()
                // Sets with a null winner count for nobody.
                fun byOthers(upto: Int) = sets.take(upto).count { it.winner != null && it.winner != mine }
                fun byMe(upto: Int) = sets.take(upto).count { it.winner == mine }
                // «Всухую» — соперники не выиграли ни одного сета, победа по сетам.
                if (byOthers(sets.size) == 0 && t.result?.reason == "sets") out += DRY_21
                // «Отыграться» — в какой-то момент соперники вели не меньше чем 2:0.
                val comeback = (0..sets.size).any { at -> byOthers(at) >= 2 && byMe(at) == 0 }
                if (comeback) out += COMEBACK_21
            }
            else -> {}
        }
        return out
    }

    /** Сильная модель-игрок: все модели этой стороны «сильные», модель одна и больше. */
    fun strongPlayer(p: GamePlayer): Boolean {
        val models = (p.extra["models"] as? JsonArray)?.mapNotNull { it.str }.orEmpty()
        return models.isNotEmpty() && models.all { strongModel(it) }
    }

    /**
     * «Сильная модель» по строке вида type:model.
     *
     * Claude: сильная = opus/fable.
     * Codex: сильные = всё, кроме mini/nano/spark/oss.
     * Прочие типы сильными не считаются.
     */
    fun strongModel(m: String): Boolean {
        val type = m.substringBefore(':')
        // Without ':' the model part is empty. A bare "codex" then counts as strong, and a bare
        // "claude" does not. The type is matched case-sensitively, and only the model is
        // lowercased.
        val model = m.substringAfter(':', "").lowercase()
        return when (type) {
            "claude" -> model.contains("opus") || model.contains("fable")
            "codex" -> listOf("mini", "nano", "spark", "oss").none { word -> model.contains(word) }
            else -> false
        }
    }

    const val DAY_MS = 86_400_000L

    /**
     * Серия дней подряд: прогресс — живая серия (заканчивается сегодня или вчера), шаги —
     * моменты, когда серия впервые достигала каждой следующей длины.
     */
    fun days(days: Map<String, Long>, now: Long): Fact {
        // Keys that do not parse as ISO dates are dropped.
        val dates = days.entries.mapNotNull { (key, ms) ->
            runCatching { LocalDate.parse(key) }.getOrNull()?.let { it to ms }
        }.sortedBy { it.first.toEpochDay() }
        val steps = mutableListOf<Reach>()
        var run = 0
        var lastEpoch: Long? = null
        for ((date, ms) in dates) {
            val epoch = date.toEpochDay()
            run = if (lastEpoch != null && epoch == lastEpoch + 1) run + 1 else 1
            lastEpoch = epoch
            // A step is added only when a run first goes past every earlier run. Example: days
            // 1,2,3 then 7,8,9,10 give steps on days 1, 2, 3 and 10.
            if (run > steps.size) steps += Reach(ms)
        }
        // Живая серия: заканчивается сегодня или вчера.
        val today = dayOf(now).toEpochDay()
        // Only a run ending today or yesterday is live. Example: last run 10–12 gives 3 on the
        // 13th and 0 on the 14th. An empty map leaves lastEpoch null, which gives 0.
        val live = if (lastEpoch == today || lastEpoch == today - 1) run else 0
        return Fact(live, steps)
    }

    /** Локальный день момента [ms]. */
    fun dayOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()

    /** Шашки и дамки стороны на последней позиции партии: 'w'/'W' у белых, 'b'/'B' у чёрных. */
    private fun piecesOf(g: GameItem, side: Side): Int {
        val own = if (side == Side.White) setOf('w', 'W') else setOf('b', 'B')
        // Only the final position of the replay is counted.
        return g.replay().last.board.count { it in own }
    }
}
