/*
 * Shows the rules title as a heading over one muted line of the game's title and subtitle, inside
 * a sheet that reports its dismissal.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText

/** The rules sheet of [game] on its home page: its rules title and what it is played as. */
@Composable
internal fun RulesSheet(game: PlayGame, onClose: () -> Unit) {
    // Dismissing the sheet calls onClose; nothing here tracks whether it is open.
    AdaptiveSheet(onDismiss = onClose) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            AppText(rulesTitle(game), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 8.dp))
            // Joins title and sub with a colon, so a title "Chess" with sub "Classic" reads
            // "Chess: Classic".
            AppText("${game.title}: ${game.sub}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
