/*
 * Holds three private composables: a dialog that asks for a name, a breadcrumb row for a folder
 * path, and a collapsible card listing a folder's chats. None of them changes data itself; each
 * reports the user's choice through its callbacks. The only state kept is UI state: the typed name
 * in NameDialog and the collapsed flag in FolderChats, both saved with rememberSaveable so they
 * survive recreation.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.sideways

@Composable
private fun NameDialog(ask: NameAsk, path: String?, onSubmit: (String) -> Unit, onDismiss: () -> Unit) {
    // Keying on ask.title resets the field to empty whenever a NameAsk with a different title is
    // shown. With the same title, the typed text is kept.
    var value by rememberSaveable(ask.title) { mutableStateOf("") }
    // The folder path appears in the placeholder only when naming a folder with a known path, for
    // example "Inside work/notes". Otherwise the placeholder is the ask's title.
    val placeholder = if (ask == NameAsk.Folder && path != null) "Inside $path" else ask.title
    // The trimmed text is both validated and submitted, so "  docs " submits "docs". Input of only
    // spaces trims to empty, which disables the confirm button.
    val name = value.trim()
    // Null when the name can be submitted.
    val error: String? = if (name.isEmpty()) "Enter a name" else null
    // Dismissing by tapping outside or pressing Cancel calls onDismiss without submitting. Closing
    // the dialog after a submit is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AppText(ask.title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                singleLine = true,
                placeholder = { AppText(placeholder, style = MaterialTheme.typography.bodySmall) },
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = { TextButton(onClick = { onSubmit(name) }, enabled = error == null) { AppText(ask.action) } },
        dismissButton = { TextButton(onClick = onDismiss) { AppText("Cancel") } },
    )
}

@Composable
private fun Crumbs(path: String?, home: String?, modifier: Modifier, onOpen: (String) -> Unit) {
    val crumbScroll = rememberScrollState()
    // Keep the deepest crumb in view.
    LaunchedEffect(path, crumbScroll.maxValue) {
        crumbScroll.scrollTo(crumbScroll.maxValue)
    }
    val scope = modifier.sideways(crumbScroll)
    Row(modifier = scope, verticalAlignment = Alignment.CenterVertically) {
        // A null path yields no crumbs and an empty row. Each pair's first value is shown as the
        // label, and its second value is passed to onOpen.
        val crumbs = if (path != null) Folders.crumbs(path, home) else null
        for ((index, pair) in (crumbs ?: emptyList()).withIndex()) {
            val label = pair.first
            val target = pair.second
            // The final crumb is treated as the current location: it is bold, uses onSurface, and
            // is not clickable. Earlier crumbs are dimmed and navigate when tapped.
            val last = index == (crumbs ?: emptyList()).lastIndex
            AppText(
                text = label,
                style = if (last) MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold) else MaterialTheme.typography.titleMedium,
                color = if (last) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = !last) { onOpen(target) }
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                maxLines = 1,
            )
            // Separators go only between crumbs, so n crumbs show n-1 arrows.
            if (!last) {
                AppText("›", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

// ---------------- Chats inside a folder ----------------

@Composable
private fun FolderChats(
    chats: List<SessionInfo>,
    pins: Map<String, Long>,
    onOpen: (String) -> Unit,
    onNewChat: () -> Unit,
    onTogglePin: (SessionInfo) -> Unit,
    onArchive: (SessionInfo) -> Unit,
) {
    // The card starts expanded, and tapping anywhere on the header row flips this flag.
    var collapsed by rememberSaveable { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { collapsed = !collapsed }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    "Chats",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                // This button has its own click handler inside the clickable header and reports
                // through onNewChat.
                TextButton(onClick = onNewChat) { AppText("New chat") }
            }
            if (!collapsed) {
                // The empty message appears only while the card is expanded; a collapsed card
                // shows just the header.
                if (chats.isEmpty()) {
                    AppText(
                        "No chats in this folder",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(14.dp),
                    )
                } else {
                    // A chat counts as pinned when its id is a key in pins. The Long values in the
                    // map are not read here.
                    chats.forEach { s ->
                        val pinned = pins.containsKey(s.id)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .clickable { onOpen(s.id) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // An empty title falls back to the first 12 characters of the id. An
                            // id shorter than 12 characters is shown whole.
                            val titleText = s.title.takeIf { it.isNotEmpty() } ?: s.id.take(12)
                            AppText(
                                titleText,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                modifier = Modifier.weight(1f),
                            )
                            // The label reflects the current pins map. The caller must update pins
                            // for the label to switch after onTogglePin.
                            TextButton(onClick = { onTogglePin(s) }) { AppText(if (pinned) "Unpin" else "Pin") }
                            TextButton(onClick = { onArchive(s) }) { AppText("Archive") }
                        }
                    }
                }
            }
        }
    }
}
