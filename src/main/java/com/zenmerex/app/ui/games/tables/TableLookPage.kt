/*
 * Builds the table look settings page from the client's live state. Account settings, owned
 * grants, all tables and the current user are collected as Compose state, so the page recomposes
 * on each emission. Current look choices and a draughts win count are derived from them and passed
 * with shared mutable state to TableLookSection. Its working flag, chapter index, scope and client
 * are passed down, so that section can change state held here.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.grants.CosmeticCatalog
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.SettingsPageColumn
import com.zenmerex.app.ui.common.UnderBars
import com.zenmerex.app.ui.games.BoardLook

/**
 * Table look settings: the board pieces, the table style, the felt and the card deck.
 * When opened with a [kind], the chapter for that game leads the page.
 */
@Composable
fun TableLookPage(client: HappierClient, onBack: () -> Unit, kind: TableRules.Kind? = null) {
    val accountSettings by client.accountSettings.collectAsState()
    val grants by client.grants.own.collectAsState()
    val allTables by client.allTables.collectAsState()
    val me by client.me.collectAsState()
    // Null while no user is loaded; the win count below still runs with it.
    val myId = me?.id
    val prefs = GameSettings.of(accountSettings)
    val scope = rememberCoroutineScope()
    // Created here so it survives recomposition; the section receives the state object itself, not
    // its value.
    val workingState = remember { mutableStateOf(false) }
    // Refresh the owned grants once when the page opens (skipped in preview).
    LaunchedEffect(Unit) { if (!client.isPreview()) runCatching { client.refreshGrants() } }
    // In preview, the currently chosen looks count as owned.
    val owned = grants.orEmpty().map { it.item }.toSet() + if (client.isPreview()) setOfNotNull(
        prefs.look?.cards, prefs.look?.draughts, prefs.look?.chess) else emptySet()
    val tableStyle = TableStyle.of(prefs.tableStyle)
    val cloth = Felt.of(prefs.look?.cloth)
    val deck = myDeckOf(prefs)
    // A background with luminance under 0.5 is treated as a dark table.
    val darkTable = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val boardSelect = BoardLook.of(prefs.board)
    // Keeps the catalog id after its first colon, so "x:y" gives "y"; an id without a colon stays
    // whole, and a missing look or catalog entry gives "classic".
    val draughtsSelectId = CosmeticCatalog.of(prefs.look?.draughts)?.id?.substringAfter(':') ?: "classic"
    val chessSelectId = CosmeticCatalog.of(prefs.look?.chess)?.id?.substringAfter(':') ?: "classic"
    val tables = allTables
    // Recounts only when the tables or the user id change, counting draughts tables for which
    // honestWinBy(myId) is true.
    val draughtsWins = remember(tables, myId) { allTables.values.count { it.kind == TableRules.Kind.Draughts && it.honestWinBy(myId) } }
    val currentKind = kind
    // Start on the board chapter unless the page was opened for a non-board game.
    val gameChapterState = remember { mutableStateOf(if (currentKind == null || currentKind.board) 0 else 1) }
    UnderBars(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
        head = { lookPageBar(onBack) },
        content = {
            SettingsPageColumn(maxWidth = 664.dp) {
                // A missing felt falls back to Felt.Green.
                TableLookSection(
                    boardSelect, draughtsSelectId, chessSelectId, owned, workingState,
                    tableStyle, darkTable, cloth ?: Felt.Green, deck, gameChapterState, scope, client,
                    draughtsWins, prefs,
                )
            }
        },
    )
}
