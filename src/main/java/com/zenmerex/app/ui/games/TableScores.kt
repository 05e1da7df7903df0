/*
 * Turns finished tables into per-assistant win, loss and draw tallies, and builds the short status
 * text for one table. tableScores skips tables with no outcome, a cancelled outcome, no opponent
 * or no assistant for that opponent. tableStatus checks states in a fixed priority (over, closed,
 * stuck on rules, waiting, then turn) and returns an empty string when none applies.
 */
package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.GameScore
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.model.Delegations

fun tableScores(tables: Collection<TableItem>): Map<String, GameScore> {
    // LinkedHashMap keeps assistants in the order their first scored table appears.
    val m = LinkedHashMap<String, GameScore>()
    for (t in tables) {
        val v = TableView(t)
        val o = v.outcome ?: continue
        if (o == TableView.Outcome.Cancelled) continue
        val me = v.opponent ?: continue
        val who = v.assistantOf(me) ?: continue
        val s = m[who] ?: GameScore()
        m[who] = when (o) {
            TableView.Outcome.Won  -> s.copy(won = s.won + 1)
            TableView.Outcome.Lost -> s.copy(lost = s.lost + 1)
            else                   -> s.copy(drawn = s.drawn + 1)
        }
    }
    return m
}

fun tableResultWord(v: TableView): String? {
    if (v.outcome == TableView.Outcome.Cancelled) return "Отменена"
    // В «Дураке», закончившемся дураком, итог — «Дурак» или «Не дурак» для текущего игрока.
    if (v.kind == TableRules.Kind.Durak && v.result?.reason == "fool") {
        val anchor = v.me
        return if (anchor != null && v.result?.losers?.contains(anchor) == true)
            "Дурак" else "Не дурак"
    }
    return when (v.outcome) {
        TableView.Outcome.Won       -> "Победа"
        TableView.Outcome.Lost      -> "Поражение"
        TableView.Outcome.Drawn     -> "Ничья"
        TableView.Outcome.Cancelled -> "Отменена"
        null                        -> null
    }
}

/** Короткая строка состояния стола. */
fun tableStatus(v: TableView, now: Long = System.currentTimeMillis()): String {
    // Falls back to "Конец" when the table is over but has no result word.
    if (v.over) return tableResultWord(v) ?: "Конец"
    if (v.table.closed) return when (v.table.closedWhy) {
        "timeout" -> "Стол отменён · никто не пришёл"
        else -> "Стол отменён"
    }
    if (v.stuck == "rules") return "Обновите приложение"
    if (v.waiting) {
        // Первый приглашённый, кто ещё не занял место: его имя и сколько минут ждём.
        val slow = v.table.seats.firstOrNull { it.pending && it.invited != null }
        val line = slow?.let {
            val who = Delegations.genitive(Delegations.firstName(it.name ?: "друга"))
            // With no reminder or invite time, since equals now and the clamp shows 1 min; 30
            // seconds of waiting also shows 1 min.
            val since = it.remindedAt ?: it.invitedAt ?: now
            "Ждём $who · ${((now - since) / 60_000L).coerceAtLeast(1L)} мин"
        }
        return line ?: "Ждём игроков · ${v.seatedCount} из ${v.n}"
    }
    if (v.myTurn && v.kind != TableRules.Kind.TwentyOne)        return "Ваш ход"
    // Only TwentyOne reaches here on my turn, so its set number is added.
    if (v.myTurn)                                               return "Ваш ход · сет ${v.setNo}"
    if (v.dealing)                                              return "Раздаём"
    v.turn?.let { return "Ход ${Delegations.genitive(v.nameOf(it))}" }
    return ""
}
