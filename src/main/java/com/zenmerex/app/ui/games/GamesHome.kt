/*
 * Builds the games home screen from live client state. Stored games, all tables, sessions, account
 * settings and the loaded flag are collected as Compose state. The going and past lists, the score
 * lines and the per-game tile counts are derived from that state and are recomputed only when
 * their inputs change. The scrolling page shows, in order, either the in-progress strip or a
 * first-game prompt, a two-by-two grid of new-game tiles, a short score card and recent past
 * games. Navigation goes back to the caller through the callbacks, and the full score list opens
 * in a sheet driven by a local flag.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import kotlinx.serialization.json.JsonObject
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.LocalBarInsets
import kotlinx.coroutines.launch

// MARK: game home (list)

@Composable
internal fun GamesHome(
    client: HappierClient,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onNew: (NewGameAsk) -> Unit,
    onGame: (PlayGame) -> Unit,
    onSettings: () -> Unit,
    onAll: () -> Unit = {},
) {
    val games by client.games.items.collectAsState()
    val loaded by client.games.loaded.collectAsState()
    val tables by client.allTables.collectAsState()
    val sessions by client.sessions.collectAsState()
    val account by client.accountSettings.collectAsState()
    // Rebuilt only when sessions or account change; the first entry is the one offered in the
    // first-game card.
    val assistants = remember(sessions, account) { Assistants.list(sessions.values, account) }
    // Both lists unwrap each stored game to its item and combine it with the tables; they are
    // recomputed whenever games or tables change, and scores in turn follow past.
    val going = remember(games, tables) { goingOf(games.values.map { it.item }, tables.values) }
    val past = remember(games, tables) { pastOf(games.values.map { it.item }, tables.values) }
    val scores = remember(past, account) { scoresOf(past, account) }
    // число партий на плитке: локальные партии доски + живые (не ghost) столы того же рода
    val counts = remember(games, tables) {
        // associateWith gives every PlayGame entry a count. For example, a game with a board, 2
        // local games of that board kind and 3 tables of its boardTable kind, one of them ghost,
        // gets 2 + 2 = 4; a game with no board counts only its non-ghost tables.
        PlayGame.entries.associateWith { game ->
            val board = game.board
            if (board != null) {
                games.values.count { it.item.kind == board } +
                    tables.values.count { it.kind == game.boardTable && !it.ghost }
            } else {
                tables.values.count { it.kind == game.table && !it.ghost }
            }
        }
    }
    // Coroutines launched here are cancelled when this screen leaves composition, so an enterTable
    // call started from a card does not outlive the screen.
    val scope = rememberCoroutineScope()
    // Held with remember only, so an open score sheet is not restored after the activity is
    // recreated.
    var showScores by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        GamesPageBar("Игры", onBack) {
            CircleButton(Icons.Outlined.Settings, "Настройки игр", onSettings)
        }
        // weight(1f) gives the scroll area all height left under the bar, and the Box lets the
        // scrollbar overlay the column's right edge.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
                // Content is centred and capped at 664dp wide; the bottom padding adds the bar
                // inset so the last rows can scroll clear of it.
                Column(
                    Modifier.align(Alignment.CenterHorizontally).widthIn(max = 664.dp).fillMaxWidth()
                        .padding(bottom = 24.dp + LocalBarInsets.current.bottom)
                        .navigationBarsPadding()
                ) {
                    // карточка первой игры — только когда всё загружено (или превью) и партий нет
                    if (!loaded && !client.isPreview() || games.isNotEmpty() || tables.isNotEmpty()) {
                        // In the condition above, && binds tighter than ||. This branch is taken
                        // while data is still loading outside preview, or once any game or table
                        // exists. For example, loaded with nothing stored gives the first-game
                        // card, while still loading with nothing stored leaves this area blank
                        // until loading ends.
                        if (going.isNotEmpty()) {
                            HomeHeading("Идут · ${going.size}")
                            Row(
                                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                                    .padding(start = 12.dp, top = 3.dp, end = 12.dp, bottom = 14.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                for (g in going) {
                                    // Only table entries get an enter action, which calls the
                                    // client's enterTable with the table id in the screen scope;
                                    // other entries pass null, and every card still opens by id
                                    // through onOpen.
                                    val table = g as? Going.Table
                                    HomeGoingCard(
                                        g, account,
                                        if (table != null) ({ scope.launch { client.enterTable(table.id) } }) else null,
                                        { onOpen(g.id) },
                                    )
                                }
                            }
                        }
                    } else {
                        // With no assistant nothing is drawn here; a null account is passed as an
                        // empty JSON object, and the card's action asks for a new game keyed by
                        // the assistant's avatar key.
                        assistants.firstOrNull()?.let { assistant ->
                            FirstGameCard(client, assistant, account ?: JsonObject(emptyMap()), Modifier.padding(12.dp, 8.dp)) {
                                onNew(NewGameAsk(assistant = Assistants.avatarKey(assistant.session)))
                            }
                        }
                    }

                    HomeHeading("Новая партия")
                    // Tiles come in two fixed rows of two, and rows after the first get 10dp of
                    // top spacing.
                    listOf(
                        listOf(PlayGame.Chess, PlayGame.Draughts),
                        listOf(PlayGame.Durak, PlayGame.TwentyOne),
                    ).forEachIndexed { i, row ->
                        Row(
                            Modifier.padding(horizontal = 12.dp).padding(top = if (i > 0) 10.dp else 0.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            for (game in row) {
                                // Equal weights split each row evenly; the zero fallback only
                                // covers the nullable map lookup, since every entry was given a
                                // count.
                                GameTile(game, counts[game] ?: 0, Modifier.weight(1f)) { onGame(game) }
                            }
                        }
                    }

                    if (scores.isNotEmpty()) {
                        // The link labelled Все appears only with more than three score lines,
                        // because the card lists just the first three; tapping it opens the full
                        // sheet.
                        HomeHeading("Счёт", if (scores.size > 3) "Все" else null, 22.dp, { showScores = true })
                        CardSurface(Modifier.padding(horizontal = 12.dp).fillMaxWidth()) {
                            Column(Modifier.padding(vertical = 6.dp)) {
                                for (line in scores.take(3)) ScoreRow(line)
                            }
                        }
                    }

                    if (past.isNotEmpty()) {
                        // Top spacing is 22dp when no score card sits above and 10dp otherwise;
                        // the card lists the first five past games, and the link goes to the full
                        // list through onAll.
                        HomeHeading("Прошлые", "Все · ${past.size}", if (scores.isEmpty()) 22.dp else 10.dp, onAll)
                        CardSurface(Modifier.padding(horizontal = 12.dp).fillMaxWidth()) {
                            Column(Modifier.padding(vertical = 6.dp)) {
                                for (g in past.take(5)) PastGameRow(g) { onOpen(g.id) }
                            }
                        }
                    }
                }
            }
            // Uses the same scroll state as the column, so it tracks the same position.
            VerticalScrollbarFor(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }

    // полный счёт — листом
    if (showScores) {
        // Dismissing clears the flag, which removes the sheet; the sheet lists every score line
        // rather than only three.
        AdaptiveSheet({ showScores = false }) {
            for (line in scores) ScoreRow(line)
        }
    }
}
