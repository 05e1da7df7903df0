package com.zenmerex.app.ui.games

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.achievements.AchievementsPage
import com.zenmerex.app.ui.common.ClearOfBars
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.SettingsPageColumn
import com.zenmerex.app.ui.common.UnderBars
import com.zenmerex.app.ui.games.tables.SideSetPage
import com.zenmerex.app.ui.games.tables.TableLookPage
import kotlinx.coroutines.CoroutineScope

// Draws the content shown for each place of the games navigation stack.
@Composable
private fun AnimatedContentScope.gamesScreenBodyPlaceContent(
    p: GamesPlace,
    client: HappierClient,
    onBack: () -> Unit,
    stack: SnapshotStateList<GamesPlace>,
    scope: CoroutineScope,
    newAsk: MutableState<NewGameAsk?>,
    pendingMatch: MutableState<Pair<String, String>?>,
    asked: MutableState<NewGameAsk?>,
    openGame: (String) -> Unit,
    store: AppPrefs,
    hosted: State<Boolean>,
) {
    when (p) {
                    GamesPlace.Home -> {
                        // Keyed on stack so the same lambda is reused across recompositions. The
                        // trailing Unit drops the Boolean from stack.add, so the lambda returns
                        // Unit.
                        val onGame = remember(stack) { { id: String -> stack.add(GamesPlace.Game(id)); Unit } }
                        // Asking for a new game goes through the shared ask flow.
                        val onAskGame = remember(scope, stack, client) { { a: NewGameAsk ->
                            gamesScreenBodyAsk(newAsk, client, scope, stack, pendingMatch, a)
                        } }
                        // These openers end in Unit for the same reason as onGame.
                        val openOf = remember(stack) { { g: PlayGame -> stack.add(GamesPlace.Of(g)); Unit } }
                        val openStore = remember(stack) { { stack.add(GamesPlace.Settings); Unit } }
                        val openAll = remember(stack) { { stack.add(GamesPlace.All); Unit } }
                        GamesHome(client, onBack, onGame, onAskGame, openOf, openStore, openAll)
                    }
                    is GamesPlace.Of -> {
                        val play = p.game
                        // Also keyed on onBack, so a new onBack from the caller replaces the
                        // cached lambda.
                        val offBack = remember(stack, onBack) {
                            { gamesScreenBodyBack(stack, onBack, asked, newAsk) }
                        }
                        val offGame = remember(stack) { { id: String -> stack.add(GamesPlace.Game(id)); Unit } }
                        // Asks for a new match of this game.
                        val offAsk = remember(scope, stack, client, p) {
                            { gamesScreenBodyAsk(newAsk, client, scope, stack, pendingMatch, askFor(p.game)) }
                        }
                        val offSets = remember(stack) { { stack.add(GamesPlace.SideSet); Unit } }
                        val offAchi = remember(stack) { { stack.add(GamesPlace.Look); Unit } }
                        GameHomePage(client, play, offBack, offGame, offAsk, offSets, offAchi,
                            { stack.add(GamesPlace.Settings) })
                    }
                    is GamesPlace.Game -> {
                        ClearOfBars {
                        gamesScreenBodyPlaceContentGame(p, client, stack, onBack, scope, openGame,
                            store, hosted, asked, newAsk, pendingMatch)
                        }
                    }
                    // The first lambda goes back. The labelled ones open Look, Models and
                    // Achievements, in that order.
                    GamesPlace.Settings -> GameSettingsPage(client, {
                        gamesScreenBodyBack(stack, onBack, asked, newAsk)
                    }, look@{
                        stack.add(GamesPlace.Look)
                    }, models@{
                        stack.add(GamesPlace.Models)
                    }, ach@{
                        stack.add(GamesPlace.Achievements)
                    })
                    GamesPlace.Achievements -> {
                        val backAch = remember(stack, onBack) {
                            { gamesScreenBodyBack(stack, onBack, asked, newAsk) }
                        }
                        UnderBars(
                            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
                            bar = {
                                PageBar(
                                    "Достижения",
                                    backAch,
                                    null,
                                    true,
                                )
                            },
                        ) {
                            SettingsPageColumn(maxWidth = 664.dp) {
                                AchievementsPage(client)
                            }
                        }
                    }
                    GamesPlace.Models -> GameModelsPage(client, {
                        gamesScreenBodyBack(stack, onBack, asked, newAsk)
                    })
                    // The games catalogue; picking a game opens its board.
                    GamesPlace.All -> {
                        val backAll = remember(stack, onBack) {
                            { gamesScreenBodyBack(stack, onBack, asked, newAsk) }
                        }
                        // The catalogue pushes a Game place directly. Unlike Home's openOf, it
                        // does not go through the Of page first.
                        AllGamesPage(client, backAll) { stack.add(GamesPlace.Game(it)) }
                    }
                    GamesPlace.SideSet -> SideSetPage(client) {
                        gamesScreenBodyBack(stack, onBack, asked, newAsk)
                    }
                    // The look is per table: the table of the game page just below
                    // this place on the stack, or else the pending ask's table.
                    GamesPlace.Look -> {
                        val back = remember(stack, onBack) {
                            { gamesScreenBodyBack(stack, onBack, asked, newAsk) }
                        }
                        // Look sits on top of the stack, so lastIndex - 1 is the entry just
                        // beneath it: for [Home, Of(g), Look] that is index 1, Of(g). If Look is
                        // the only entry the index is -1, and getOrNull gives null, as it does for
                        // any entry that is not Of. In those cases the pending ask's table is
                        // used, and both can be null.
                        TableLookPage(client, back,
                            (stack.getOrNull(stack.lastIndex - 1) as? GamesPlace.Of)?.game?.table
                                ?: asked.value?.table)
                    }
    }
}
