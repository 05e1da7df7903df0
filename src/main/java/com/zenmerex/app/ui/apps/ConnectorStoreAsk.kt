/*
 * Builds the Compose row that shows one requirement of a machine connector, deriving icon, tint
 * and headline from the ask's kind string and adding a detail line only for some kinds.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.KeyOff
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.TravelExplore
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconTile

// One row of what a connector asks for: icon tile, headline and an optional detail line.
@Composable
internal fun Ask(ask: MachineConnectors.StoreAsk) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
    Arrangement.Start, Alignment.CenterVertically
) {
    // Kind is matched as an exact string, so any other value, including an empty one, gets the
    // KeyOff tile in green with the no-keys-no-login headline; for example "browser" yields the
    // TravelExplore icon in blue.
    val (mark, hue, headline) = when (ask.kind) {
        "keys" -> Triple(Icons.Outlined.Key, Hue.Amber, "Нужны ключи")
        "login" -> Triple(Icons.AutoMirrored.Outlined.Login, Hue.Violet, "Может попросить вход")
        "program" -> Triple(Icons.Outlined.Terminal, Hue.Amber, "Запускает программу на компьютере")
        "browser" -> Triple(Icons.Outlined.TravelExplore, Hue.Blue, "Управляет браузером")
        "internet" -> Triple(Icons.Outlined.Public, Hue.Blue, "Ходит в интернет")
        else -> Triple(Icons.Outlined.KeyOff, Hue.Green, "Ключи и вход не нужны")
    }
    IconTile(mark, hue, size = 40.dp)
    // weight(1f) lets the text column take whatever width is left after the 40 dp tile.
    Column(Modifier.weight(1f).padding(start = 14.dp)) {
        AppText(headline, style = MaterialTheme.typography.titleMedium)
        // For "keys" the names are joined with joinToString's default ", " separator, so ["A","B"]
        // shows "A, B"; an empty list gives an empty string, not null, so that line still renders.
        val detail = when (ask.kind) {
            "keys" -> ask.names.joinToString()
            "program" -> "С вашими правами"
            "login" -> "Вход откроется в браузере, ключ останется на компьютере"
            else -> null
        }
        // A null detail means no second line, as for "browser" and "internet".
        if (detail != null) AppText(detail, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
    }
}
