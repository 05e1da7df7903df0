/*
 * Draws one chat receipt as a collapsible card. Read receipts and task-close receipts are handed
 * to their own plates first, and every other receipt becomes a FoldCard. Its colour, icon and tint
 * come from the receipt's state, flags and kind. The collapsed header shows the status and a
 * one-line subject, and the expanded body lists subject, facts, reasons, note, doubt and action
 * buttons. The open/closed flag is saved per item key.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddTask
import androidx.compose.material.icons.outlined.BookmarkAdded
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.Receipts
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.tasks.LocalOpenTask
import com.zenmerex.app.ui.tasks.TaskEndPlate
import com.zenmerex.app.ui.theme.LocalExtraColors

/** A service receipt. Memory receipts get a tinted card. */
@Composable
fun ReceiptCard(item: ChatItem.Receipt, onOpenMemory: (() -> Unit)? = null) {
    val receipts = item.receipt
    // The read check runs before the kind check, so a read receipt goes to MemoryReadPlate
    // whatever its kind, even TaskClose.
    if (receipts.read) {
        MemoryReadPlate(item, onOpenMemory)
        return
    }
    if (receipts.kind == Receipts.Kind.TaskClose) {
        TaskEndPlate(item)
        return
    }
    val openTask = LocalOpenTask.current
    // Keyed on item.key, so the flag survives recomposition and saved-state restore, and a
    // different item starts collapsed.
    var expanded by rememberSaveable(item.key) { mutableStateOf(false) }
    val extra = LocalExtraColors.current
    val inkSoft = MaterialTheme.colorScheme.onSurfaceVariant
    // The first matching branch wins: Failed outranks the warning flags, so a failed and
    // downgraded receipt is drawn in danger colour.
    val tone = when {
        receipts.state == Receipts.State.Failed -> extra.danger
        receipts.unconfirmed || receipts.downgraded -> extra.warning
        else -> inkSoft
    }
    // Kinds not listed here fall through to the AddTask icon.
    val glyph = when (receipts.kind) {
        Receipts.Kind.MemoryRecord -> Icons.Outlined.BookmarkAdded
        Receipts.Kind.MemoryNote, Receipts.Kind.MemoryNoteChange, Receipts.Kind.MemoryEdit -> Icons.Outlined.EditNote
        Receipts.Kind.MemoryUndo -> Icons.Outlined.History
        Receipts.Kind.TaskCreate, Receipts.Kind.TaskChange, Receipts.Kind.TaskClose -> Icons.Outlined.Casino
        Receipts.Kind.TaskNote -> Icons.Outlined.History
        else -> Icons.Outlined.AddTask
    }
    // A null tint leaves FoldCard's tone unset, and the same null also selects the 40.dp body
    // indent instead of PlateIndent.
    val tint = if (receipts.memory) memoryTone() else null
    FoldCard(
        open = expanded,
        onToggle = { expanded = !expanded },
        icon = glyph,
        title = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                AppText(
                    text = Receipts.status(receipts),
                    style = MaterialTheme.typography.labelLarge, color = tone,
                    maxLines = if (expanded) 3 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Collapsed: the subject under the status — the fact, not just the type.
                val subject = receipts.subject?.takeIf { it.isNotBlank() }
                // The one-line subject is shown only while collapsed, because the opened body
                // shows it in full. Newlines become spaces so maxLines = 1 holds.
                if (!expanded && subject != null) {
                    AppText(
                        text = subject.replace('\n', ' '),
                        style = MaterialTheme.typography.bodySmall, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        },
        iconTint = tone,
        trailing = { ReceiptMark(receipts) },
        tone = tint,
    ) {
        Column(
            modifier = Modifier.padding(
                start = if (tint != null) PlateIndent else 40.dp,
                end = 14.dp, bottom = 12.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // As in the header, a blank subject counts as absent, so no empty selectable block is
            // drawn.
            val subject = receipts.subject?.takeIf { it.isNotBlank() }
            if (subject != null) {
                SelectionContainer {
                    AppText(
                        text = subject,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // An empty or blank facts string draws nothing.
            val meta = Receipts.facts(receipts)
            if (meta.isNotBlank()) {
                AppText(
                    text = meta,
                    style = MaterialTheme.typography.labelSmall,
                    color = tone,
                )
            }
            // The reason line is always in warning colour, even when tone is danger or neutral.
            Receipts.why(receipts)?.let {
                AppText(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = extra.warning,
                )
            }
            // A downgraded receipt doesn't show its note.
            receipts.note.takeUnless { receipts.downgraded }?.let {
                AppText(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = tone,
                )
            }
            Receipts.doubt(receipts)?.let {
                AppText(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = tone,
                )
            }
            // The memory button needs both the memory flag and a callback from the caller; without
            // either, nothing is drawn.
            if (receipts.memory && onOpenMemory != null) {
                TextButton(onClick = onOpenMemory) {
                    AppText(text = "ПРОВЕРИТЬ ПАМЯТЬ")
                }
            }
            // A finished task shows its completion criterion.
            val done = receipts.takeIf { it.state == Receipts.State.Done }?.task?.doneWhen
            if (done != null) {
                AppText(
                    text = "Готово, когда: $done",
                    style = MaterialTheme.typography.bodySmall,
                    color = tone,
                )
            }
            // The id is preferred over the label. For example, a task with a null id and label "A"
            // opens "A", and with both null no button is shown.
            val taskRef = receipts.task?.id ?: receipts.task?.label
            // The button also needs a LocalOpenTask provider; where none is provided, openTask is
            // null and the link is hidden.
            if (taskRef != null && openTask != null) {
                TextButton(onClick = { openTask(taskRef) }) {
                    AppText(text = "ПЕРЕЙТИ К\nЗАДАЧЕ")
                }
            }
        }
    }
}
