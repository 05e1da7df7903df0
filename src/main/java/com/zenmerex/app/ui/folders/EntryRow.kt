/*
 * Shows one folder entry in a full-width row. iconOf picks its icon, ActivityMark draws the badge,
 * and activityLabel gives an optional caption under the name. menuItems fills the dropdown and
 * gets the entry plus a callback that closes the menu.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.onSecondaryClick
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.DropdownMenu

/** A file or folder as a list row, the row twin of [EntryTile]: icon with the agent's activity, name, and the same menu on long press or right click. */
@Composable
fun EntryRow(
    entry: HappierClient.FsEntry,
    view: StatusView?,
    onClick: () -> Unit,
    menuItems: @Composable (HappierClient.FsEntry, () -> Unit) -> Unit,
) {
    // The menu state is kept per row across recompositions. Both dismissal and the close callback
    // handed to menuItems set it back to false.
    var menuOpen by remember { mutableStateOf(false) }
    // The Box wraps both the row and the menu, so the dropdown anchors at this row's top-start
    // corner.
    Box(contentAlignment = Alignment.TopStart) {
        // Padding comes after the click modifiers, so the 16dp and 10dp margins still count as
        // part of the touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onSecondaryClick { menuOpen = true }
                .combinedClickable(onClick = onClick, onLongClick = { menuOpen = true })
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                Icon(
                    iconOf(entry), null, Modifier.size(28.dp),
                    tint = if (entry.isDir) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The badge sits flush on the icon's top-right corner with no inset offset.
                ActivityMark(view, Modifier.align(Alignment.TopEnd))
            }
            // weight(1f) gives the text the width left after the icon, so a long name ellipsizes
            // instead of pushing past the row.
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                AppText(entry.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                // With a null view, or a status StatusWords has no word for, the caption line is
                // left out and the row is shorter.
                activityLabel(view)?.let {
                    AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) { menuItems(entry) { menuOpen = false } }
    }
}
