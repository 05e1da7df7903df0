package com.zenmerex.app.ui.games

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.games.tables.TablePage
import kotlinx.coroutines.CoroutineScope

// Content for a game place: a game that has a table entry opens the table page,
// any other game opens the plain game page.
@Composable
private fun GamesScreenPlaceContent(
    place: GamesPlace,
    client: HappierClient,
    backStack: SnapshotStateList<GamesPlace>,
    onExit: () -> Unit,
    scope: CoroutineScope,
    openGameSession: (GamesPlace) -> Unit,
    prefs: AppPrefs,
    tablesState: State<Map<String, TableItem>>,
    goBack: () -> Unit,
    openSession: (String) -> Unit,
    openNew: () -> Unit,
) {
    val tables by tablesState
    // Throws ClassCastException unless the caller passes a GamesPlace.Game.
    val game = place as GamesPlace.Game
    // Reading tablesState here re-runs this check whenever the map changes, so the page can
    // switch.
    if (tables.containsKey(game.id)) {
        // The remembered lambda is the goBack from the first composition and is refreshed only
        // when backStack or onExit change; a new goBack with the same keys is ignored. The same
        // holds for onOpen and onNew.
        val onBack: () -> Unit = remember(backStack, onExit) { goBack }
        val onOpen: (String) -> Unit = remember(scope, backStack, client) { openSession }
        val onNew: () -> Unit = remember(backStack) { openNew }
        // Pushes Look on top of the current place.
        val onLook: () -> Unit = remember(backStack) { { backStack.add(GamesPlace.Look) } }
        TablePage(
            client, game.id, onBack, onOpen, openGameSession, prefs,
            onNew,
            onLook,
        )
    } else {
        val onBack: () -> Unit = remember(backStack, onExit) { goBack }
        val onOpen: (String) -> Unit = remember(scope, backStack, client) { openSession }
        val onNew: () -> Unit = remember(backStack) { openNew }
        GamePage(client, game.id, onBack, onOpen, openGameSession, prefs, onNew)
    }
}

/** Builds the seed a play started from: its board if it has one, else its table. */
fun askFor(game: PlayGame): NewGameAsk =
    game.board?.let { NewGameAsk(kind = it) }
        ?: NewGameAsk(table = game.table)
