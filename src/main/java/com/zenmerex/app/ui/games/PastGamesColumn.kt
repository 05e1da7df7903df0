/*
 * Holds a helper that updates the games part of the account settings in a background coroutine,
 * and a composable that lists past games, capped at five rows unless expanded.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Applies a change to the games settings in the account settings; failures are ignored. */
internal fun setGameSettings(scope: CoroutineScope, client: HappierClient, change: (GameSettings) -> GameSettings) {
    // Launching in the caller's scope returns at once, so the settings write finishes or is
    // cancelled with that scope.
    scope.launch {
        runCatching {
            // The games settings are read from the current account settings object, passed through
            // change, then written back into that object with GameSettings.with.
            client.updateAccountSettings { obj -> GameSettings.with(obj, change(GameSettings.of(obj))) }
        }
    }
}

// ── UI ────────────────────────────────────────────────────────────────────────

@Composable
internal fun PastGamesColumn(past: List<Going>, expanded: MutableState<Boolean>, onOpen: (String) -> Unit) {
    Column(Modifier.padding(vertical = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // With 12 past games, the collapsed list shows the first 5 and the expanded list shows all
        // 12. A list of 5 or fewer looks the same either way.
        val shown = if (expanded.value) past else past.take(5)
        // A tap on a row passes that game's id to onOpen.
        shown.forEach { g -> PastGameRow(g) { onOpen(g.id) } }
    }
}
