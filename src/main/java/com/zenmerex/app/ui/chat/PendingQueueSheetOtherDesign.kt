/*
 * Renders a sheet of queued outgoing messages and sends every user action back to the caller
 * through callbacks; it never changes the list itself. Items are split by state. Those whose
 * delivery could not be confirmed get a fixed section that asks the user to drop or resend them,
 * while the rest go into a lazy, reorderable list. Tapping a queued row stores it as the local
 * selection, which opens an edit dialog; saving or cancelling clears the selection. Any change to
 * the queue only shows once the caller passes a new items list.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.model.PendingState
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.TextButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PendingQueueSheet(
    items: List<PendingItem>,
    onEdit: (PendingItem, String) -> Unit,
    onDelete: (PendingItem) -> Unit,
    onMove: (PendingItem, Int) -> Unit,
    onSendNow: (PendingItem) -> Unit,
    onDismiss: () -> Unit,
    onResendAsNew: (PendingItem) -> Unit = {},
    onDropUncertain: (PendingItem) -> Unit = {},
) {
    // Holds the row being edited. A non-null value is what shows the dialog at the bottom, and
    // every way of closing it resets the value to null.
    var selected by remember { mutableStateOf<PendingItem?>(null) }
    // Id of a pending item, handed to the sheet content alongside the selection
    var expandedItemId by remember { mutableStateOf<String?>(null) }
    AdaptiveSheet(onDismiss = onDismiss) {
        Text(
            "Pending sends",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = Spacing.md),
        )
        Spacer(Modifier.height(Spacing.xs))
        // partition keeps the original order within both halves, so the move buttons below work on
        // positions within the sendable list only. For example, items [A uncertain, B, C] give
        // sendable [B, C], so B's up button is disabled even though B is second overall.
        val (uncertain, sendable) = items.partition { it.state == PendingState.SENT_UNCERTAIN }
        // When no item is uncertain, this whole section, including the "Queued" header, is skipped
        // and the list starts right under the title.
        if (uncertain.isNotEmpty()) {
            SectionHeader("Did it arrive?")
            Text(
                "The app could not confirm delivery. Resend as new may create a duplicate if it actually arrived, but your message is never silently lost.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = Spacing.md, vertical = 4.dp),
            )
            // Uncertain rows are drawn with forEach outside the LazyColumn, so they are always
            // composed, are not animated and cannot be tapped to edit.
            uncertain.forEach { item ->
                ListItem(
                    headlineContent = { Text(item.text, maxLines = 3) },
                    supportingContent = { Text("Sending may have been interrupted; it might already have been delivered.") },
                    leadingContent = { PendingStateIcon(item.state) },
                    trailingContent = {
                        Row {
                            // Dropping and resending are left to the caller, so the row stays on
                            // screen until the caller removes it from items.
                            TextButton(
                                onClick = { onDropUncertain(item) },
                                modifier = Modifier.semantics { role = Role.Button; contentDescription = "Did arrive, drop from queue" },
                            ) { Text("It arrived") }
                            TextButton(
                                onClick = { onResendAsNew(item) },
                                modifier = Modifier.semantics { role = Role.Button; contentDescription = "Resend as a new message" },
                            ) { Text("Resend as new") }
                        }
                    },
                )
            }
            // The header only separates the two sections; a queue with no uncertain items shows no
            // "Queued" header at all.
            if (sendable.isNotEmpty()) SectionHeader("Queued")
        }
        LazyColumn {
            // Keying by localId lets animateItem follow a row when it is reordered, and ties row
            // state to the item rather than to its position.
            items(sendable, key = { it.localId }) { item ->
                ListItem(
                    modifier = Modifier
                        .animateItem()
                        .combinedClickable(onClick = { selected = item }, onClickLabel = "Edit pending message"),
                    headlineContent = { Text(item.text, maxLines = 2) },
                    supportingContent = {
                        if (item.state == PendingState.OFFLINE) Text("Held until reconnected")
                    },
                    leadingContent = { PendingStateIcon(item.state) },
                    trailingContent = {
                        Row {
                            // A row that is already sending gets no Send now button, so a second
                            // send cannot be started from here while the first is still in
                            // progress.
                            if (item.state != PendingState.SENDING) {
                                TextButton(
                                    onClick = { onSendNow(item) },
                                    modifier = Modifier
                                        .sizeIn(minWidth = Target.minTouch, minHeight = Target.minTouch)
                                        .semantics { contentDescription = "Send now" },
                                ) { Text("Send now") }
                            }
                            // The delta -1 or 1 is passed to onMove. Up is disabled at index 0 and
                            // down at the last index, so these buttons never ask for a move past
                            // either end of the sendable list.
                            IconButton(
                                onClick = { onMove(item, -1) },
                                enabled = sendable.indexOf(item) > 0,
                                modifier = Modifier.semantics { contentDescription = "Move up" },
                            ) { Icon(Icons.Default.ArrowUpward, null) }
                            IconButton(
                                onClick = { onMove(item, 1) },
                                enabled = sendable.indexOf(item) < sendable.lastIndex,
                                modifier = Modifier.semantics { contentDescription = "Move down" },
                            ) { Icon(Icons.Default.ArrowDownward, null) }
                            IconButton(
                                onClick = { onDelete(item) },
                                modifier = Modifier.semantics { contentDescription = "Delete pending message" },
                            ) { Icon(Icons.Default.Delete, null) }
                        }
                    },
                )
            }
        }
    }
    // The dialog is composed after AdaptiveSheet in the same function, so it is shown whenever a
    // row is selected, while the sheet stays open.
    selected?.let { item ->
        var text by remember(item.localId) { mutableStateOf(item.text) }
        // Save trims the text and is disabled for blank input. The click handler checks again, so
        // a blank draft never reaches onEdit. Dismissing by any route discards the draft, because
        // the dialog leaves the composition.
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(
                    onClick = { if (text.isNotBlank()) { onEdit(item, text.trim()); selected = null } },
                    enabled = text.isNotBlank(),
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { selected = null }) { Text("Cancel") }
            },
            title = { Text("Edit pending message") },
            text = {
                AppTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
            },
        )
    }
}
