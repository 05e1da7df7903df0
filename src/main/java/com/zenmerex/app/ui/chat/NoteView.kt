/*
 * Renders one chat service note as a compact pill row, with an optional expandable section beneath
 * it. The icon and colour follow the note's kind and source. The row is clickable only when there
 * is something to expand, either the note's detail text or a body passed in by the caller. The
 * expanded flag is saved per note key.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.MessageSources
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.theme.LocalExtraColors

// Service note row: icon, text, optional detail label and expand toggle, optional action.
// Tapping the row (when there is a detail or a custom body) toggles the expanded content below it.
@Composable
fun NoteView(
    item: ChatItem.Note,
    onAction: (() -> Unit)? = null,
    icon: ImageVector? = null,
    body: (@Composable () -> Unit)? = null,
) {
    val extra = LocalExtraColors.current
    // The fallback icon and the tint are picked together, and the tint colours both the icon and
    // the main text, so warnings and errors use the extra theme colours for both.
    val (defaultVector, tint) = when (item.kind) {
        // A note without a source is a plain notice; a pomodoro's gets the timer, and every other
        // source kind the alarm icon.
        ChatItem.Note.Kind.Info -> when (item.source?.kind) {
            null -> Icons.Outlined.Info to MaterialTheme.colorScheme.onSurfaceVariant
            MessageSources.Kind.Pomodoro -> Icons.Outlined.Timer to MaterialTheme.colorScheme.onSurfaceVariant
            else -> Icons.Outlined.Alarm to MaterialTheme.colorScheme.onSurfaceVariant
        }
        ChatItem.Note.Kind.Warning -> Icons.Outlined.WarningAmber to extra.warning
        ChatItem.Note.Kind.Error -> Icons.Outlined.ErrorOutline to extra.danger
    }
    // Keyed by item.key, so when this slot shows a different note it starts collapsed instead of
    // inheriting the previous note's state.
    var expanded by rememberSaveable(item.key) { mutableStateOf(false) }
    // A custom body counts as detail even when item.detail is null, so such notes can still be
    // expanded.
    val hasDetail = item.detail != null || body != null
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        Row(
            modifier = Modifier
                .servicePill()
                .then(
                    if (hasDetail) {
                        Modifier.clickable(
                            onClickLabel = if (expanded) "Свернуть" else "Развернуть",
                        ) { expanded = !expanded }
                    } else {
                        // Without detail the row stays non-interactive: taps do nothing and no
                        // click label is exposed.
                        Modifier
                    },
                )
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An explicit icon replaces only the vector; the tint still comes from the note kind.
            Icon(icon ?: defaultVector, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
            Spacer(Modifier.width(8.dp))
            // A weight with fill = false lets long text shrink to make room for the label, toggle
            // and action, while short text keeps its natural width.
            AppText(
                item.text,
                modifier = Modifier.weight(1f, fill = false),
                color = tint,
                style = MaterialTheme.typography.bodySmall,
            )
            // A detailLabel on a note with neither detail nor body stays hidden.
            if (hasDetail && item.detailLabel != null) {
                AppText(
                    item.detailLabel,
                    modifier = Modifier.padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            if (hasDetail) {
                Icon(
                    if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                    contentDescription = if (expanded) "Свернуть" else {
                        // When collapsed, the toggle is described by the detail label if there is
                        // one, otherwise by a fixed phrase.
                        item.detailLabel ?: "Показать сообщение"
                    },
                    modifier = Modifier.padding(start = 4.dp).size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // Both are required: an action without a handler, or a handler without an action,
            // shows no button.
            if (item.action != null && onAction != null) {
                Spacer(Modifier.width(10.dp))
                RowActionButton(item.action.label, onClick = onAction)
            }
        }
        // A body takes precedence: when both a body and item.detail exist, only the body is shown
        // when expanded.
        if (expanded && body != null) {
            body()
        } else if (expanded && item.detail != null) {
            NoteCard {
                // Makes the expanded detail text selectable so the user can copy it.
                SelectionContainer {
                    AppText(
                        item.detail,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
