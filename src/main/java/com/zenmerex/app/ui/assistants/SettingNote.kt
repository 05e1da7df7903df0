/*
 * Two small composables for a settings screen: a muted note with an icon, and a labelled row of
 * filter chips for choosing people from a group. The chip row keeps no state of its own. It reads
 * the chosen ids from the caller and reports each new list through onChange, so the caller must
 * store that list and pass it back before the chips update.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.PillRow
import com.zenmerex.app.ui.common.quietStyle

@Composable
internal fun SettingNote(icon: ImageVector, text: String, modifier: Modifier = Modifier, emphasis: Boolean = false) {
    Row(modifier.padding(horizontal = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Emphasis only enlarges the icon and tints it primary, while the text stays muted. A null
        // content description leaves the icon out of accessibility reading.
        Icon(icon, null, Modifier.size(if (emphasis) 18.dp else 15.dp), tint = if (emphasis) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        AppText(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = quietStyle())
    }
}

@Composable
internal fun AuthorChips(label: String, peers: List<TeamPeer>, chosen: List<String>, onChange: (List<String>) -> Unit) {
    // Counts only the peers whose id is in chosen. Ids with no matching peer are ignored, so
    // chosen ["a","b","x"] with peers a and b shows 2.
    val count = peers.count { it.id in chosen }
    Row(Modifier.fillMaxWidth().padding(bottom = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        AppText(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        AppText(if (count > 0) "Выбрано: $count" else "Никого",
            color = if (count > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium)
    }
    // With no peers, only the hint appears under the header, which then reads "Никого".
    if (peers.isEmpty()) Hint("В группе пока нет других людей")
    else PillRow { peers.forEach { p -> FilterChip(selected = p.id in chosen, onClick = { onChange(if (p.id in chosen) chosen.filter { it != p.id } else chosen + p.id) }, label = { Text(p.name) }) } }
}
