package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.ui.common.AppText

/** The items of the page's dropdown menu: the rules of the game and a second action. */
@Composable
internal fun ColumnScope.GameMenu(
    onNewGame: () -> Unit,
    game: PlayGame,
    menuOpen: MutableState<Boolean>,
    rulesOpen: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { AppText(rulesTitle(game)) },
        onClick = {
            menuOpen.value = false
            rulesOpen.value = true
        },
        leadingIcon = { Icon(Icons.Outlined.Info, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { AppText("Новая игра") },
        onClick = {
            menuOpen.value = false
            onNewGame()
        },
        leadingIcon = { Icon(Icons.Outlined.Add, contentDescription = null) },
    )
}

/**
 * Games still in play: hosted tables waiting for players first, then those where it's
 * my turn, then the most recent.
 */
fun goingOf(games: Collection<GameItem>, tables: Collection<TableItem>): List<Going> {
    val boards = games.map { GameView(it) }
        .filter { !it.over && it.stuck == null }
        .map { Going.Board(it) }
    val cards = tables.filter { !it.ghost }
        .map { TableView(it) }
        .filter { !it.over && it.stuck == null && it.me != null }
        .map { Going.Table(it) }
    // Hosted tables still waiting for players sort first; only tables can rank there. Ties then go
    // to games where it's my turn, then to the latest `at`.
    return (boards + cards).sortedWith(
        compareByDescending<Going> { going ->
            (going as? Going.Table)?.v?.let { it.waiting && it.isHost } == true
        }
            .thenByDescending { it.myTurn }
            .thenByDescending { it.at }
    )
}

/** Finished or stuck games, the most recent first. */
fun pastOf(games: Collection<GameItem>, tables: Collection<TableItem>): List<Going> {
    val boards = games.map { GameView(it) }
        .filter { it.over || it.stuck != null }
        .map { Going.Board(it) }
    val cards = tables.filter { !it.ghost }
        .map { TableView(it) }
        .filter { (it.over || it.stuck != null) && it.me != null }
        .map { Going.Table(it) }
    return (boards + cards).sortedWith(compareByDescending { it.at })
}

/** The counters shown for a game: each is a number and the word that goes with it. */
fun statsOf(game: PlayGame, games: List<GameItem>, tables: List<TableItem>): List<Pair<Int, String>> {
    if (game.board != null) {
        // Board games played at tables count together with the plain ones.
        val fromTables = tables.filter { it.kind.board && !it.cancelled && !it.ghost }
            .mapNotNull { t -> t.humanSeat?.let { t.asBoardGameOf(it) } }
        // Only finished games count toward played, won and drawn.
        val done = (games + fromTables).map { GameView(it) }.filter { it.over }
        val played = done.size
        val won = done.count { it.outcome == GameView.Outcome.Won }
        val drawn = done.count { it.outcome == GameView.Outcome.Drawn }
        return listOf(
            played to word(played, "партия", "партии", "партий"),
            won to word(won, "победа", "победы", "побед"),
            drawn to word(drawn, "ничья", "ничьи", "ничьих"),
        )
    }
    val mine = tables.filter { !it.cancelled && !it.ghost }
        .map { TableView(it) }
        .filter { it.me != null }
    val over = mine.filter { it.over }
        .sortedBy { it.table.result?.at ?: it.table.updatedAt }
    if (game == PlayGame.Durak) {
        // A finished game with no result counts as a loss here, so it breaks the run.
        val notFool = over.map { view ->
            val result = view.result
            result != null && view.me !in result.losers
        }
        // Longest run of games in a row without being the fool.
        val best = notFool.fold(0 to 0) { (run, best), ok ->
            if (ok) {
                val next = run + 1
                next to maxOf(best, next)
            } else {
                0 to best
            }
        }.second
        return listOf(
            over.size to word(over.size, "партия", "партии", "партий"),
            notFool.count { it } to "раз не дурак",
            best to "лучшая серия",
        )
    }
    val won = over.count { it.outcome == TableView.Outcome.Won }
    // Sets where my total came to exactly 20.
    val twenties = mine.sumOf { view ->
        (view.s21?.sets ?: emptyList()).count { it.totals.getOrNull(view.me!!) == 20 }
    }
    return listOf(
        over.size to word(over.size, "матч", "матча", "матчей"),
        won to word(won, "победа", "победы", "побед"),
        twenties to "раз ровно 20",
    )
}
