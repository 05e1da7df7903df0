/*
 * Shows a score sheet for one game as a card of rows, one for each assistant that has results.
 * Scores are first built as a map keyed by avatar key. The assistants list is then walked in its
 * own order, and each assistant is matched to that map.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.games.GameScore
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.ItemRow

// Dismissible sheet listing the won/drawn/lost score of each assistant that has played.
// Board games are scored from the game history, other games from the tables.
@Composable
internal fun ScoreSheet(game: PlayGame, games: List<GameItem>, tables: List<TableItem>, assistants: List<Assistants.Assistant>, onDismiss: () -> Unit) {
    // The map is rebuilt only when the games or tables lists change, so recomposing the sheet does
    // not recount the scores.
    val scores = remember(games, tables) {
        if (game.board != null) GameScore.byAssistant(games) else tableScores(tables)
    }
    AdaptiveSheet(onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            AppText("Счёт · ${game.title}", style = MaterialTheme.typography.titleLarge, weight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
            CardSurface(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(vertical = 6.dp)) {
                    assistants.forEach { a ->
                        val key = Assistants.avatarKey(a.session) ?: return@forEach
                        // An assistant with no map entry, or with a total of zero, is hidden. Only
                        // assistants that have played at least once get a row.
                        val s = scores[key]?.takeIf { it.total > 0 } ?: return@forEach
                        ItemRow(a.name, scoreWords(s),
                            leading = { AssistantAvatar(a.name, a.avatar, 36.dp) },
                            trailing = {
                                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // The chips always appear in won, drawn, lost order. Each chip
                                    // shows only the count, and its label is used just to pick the
                                    // tone. For example, a score of won 3, drawn 0, lost 1 shows
                                    // the chips "3", "0" and "1".
                                    listOf(s.won to "Победа", s.drawn to "Ничья", s.lost to "Поражение").forEach { (n, t) ->
                                        GameChip("$n", toneOf(t))
                                    }
                                }
                            })
                    }
                }
            }
        }
    }
}
