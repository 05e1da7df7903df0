/*
 * Shows a sheet of game tiles, two per row, for starting a game with one person. Tapping a tile
 * launches `gamesCreateWithPartner` in a coroutine. While that runs, a `busy` flag blocks further
 * taps. Errors go into `status` and appear as a notice above the tiles, and a created game is
 * passed on through `onOpened`.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Notice
import kotlinx.coroutines.launch

/** Sheet that starts a game of the chosen kind with the given person. */
@Composable
fun PlayWithSheet(
    client: HappierClient,
    personId: String,
    name: String,
    onDismiss: () -> Unit,
    onOpened: (String) -> Unit,
) {
    // This scope is tied to the composition, so a creation still running is cancelled if the sheet
    // leaves it.
    val scope = rememberCoroutineScope()
    // Holds the last error message; null hides the notice, and each new attempt clears it.
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 20.dp)) {
            AppText("Сыграть с ${Delegations.instrumental(name)}",
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 4.dp, bottom = 12.dp))
            status?.let { Notice(text = it, err = true) }
            // With five entries, `chunked(2)` gives rows of 2, 2 and 1; the lone tile's weight of
            // 1f makes it fill its row.
            PlayGame.entries.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { g ->
                        val kind = g.table ?: g.boardTable
                        // Rebuilt only when a key changes; `busy` and `status` are state delegates
                        // read at tap time, so they need not be keys.
                        val onClick = remember(kind, scope, client, personId, name, onOpened) {
                            {
                                // Ignore taps while a game is already being created.
                                if (kind != null && !busy) {
                                    // `busy` is set before launching, so a second quick tap is
                                    // rejected before the coroutine starts.
                                    busy = true; status = null
                                    scope.launch {
                                        // `onDone` clears `busy` so the tiles accept taps again.
                                        gamesCreateWithPartner(client, personId, kind, name, sid = { it }, onCreated = onOpened,
                                            onError = { status = it }, onDone = { busy = false })
                                    }
                                }
                            }
                        }
                        GameTile(
                            g, 0, Modifier.weight(1f),
                            when (g) {
                                PlayGame.TwentyOne -> "2–4 игрока"
                                PlayGame.Durak -> "2–6 игроков"
                                else -> "вдвоём"
                            }, onClick,
                        )
                    }
                }
            }
        }
    }
}
