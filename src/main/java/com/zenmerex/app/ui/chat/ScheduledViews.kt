/*
 * Turns scheduled-message data into display strings and draws them, either as a chat bubble with a
 * status row or as a list card with action buttons, plus a standalone send button and attachment
 * chip. scheduledStatus and scheduledRowText are plain functions that return text, with no Compose
 * state. ScheduledBubble keeps only its own menu-open flag, and every action it shows comes from
 * the caller's list. ScheduledCard builds its buttons from whichever callbacks on the row are
 * non-null and passes them to DetailButtons.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Image
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton

/** The status line of a scheduled message: when it goes out, or why it did not. */
fun scheduledStatus(deliverAt: Long, failureCode: String?, trigger: String = "at", resumeAttempts: Int = 0): String = when {
    // Failure codes are checked before the trigger, so a failed message never shows a delivery
    // time even when its trigger is usage_reset. The persisted-limit code has its own wording, and
    // any other code is shown as is inside the parentheses.
    failureCode == "usage-limit-persisted" -> "Не отправлено: лимит агента так и не сбросился"
    failureCode != null -> "Не отправлено ($failureCode)"
    // resumeAttempts counts tries already made, so the label names the next one: with 2 attempts
    // it reads "попытка 3". With zero attempts the next branch applies and no number is shown.
    trigger == "usage_reset" && resumeAttempts > 0 -> "Отправится после сброса лимита, попытка ${resumeAttempts + 1}"
    trigger == "usage_reset" -> "Отправится после сброса лимита"
    else -> "Отправится ${MessageTime.scheduleLabel(deliverAt)}"
}

/** The text of a scheduled message for a one-line row; attachments only are named by count. */
fun scheduledRowText(item: ScheduledItem): String {
    // Takes only the first non-blank line, trimmed. For example "\n  hi  \nthere" gives "hi". The
    // result is null when the text is empty or all whitespace.
    val text = item.text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
    val files = item.attachments.size
    return when {
        // Text takes priority over attachments. The count label appears only when there is no
        // usable text, and with neither the empty-message label is returned.
        text != null -> text
        files > 0 -> "Вложений: $files"
        else -> "Пустое сообщение"
    }
}

/** A scheduled message in the chat: its own bubble with a status line, and its actions on a long press. */
@Composable
fun ScheduledBubble(
    text: String,
    attachments: List<AttachmentRef>,
    statusInfo: String,
    failed: Boolean,
    actions: List<ScheduledAction>,
) {
    // The menu flag belongs to this bubble alone and survives recomposition, but it is lost if the
    // bubble leaves the composition.
    var menu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = Alignment.End) {
        Box {
            // Both a tap and a long press set the same flag, so either one opens the actions menu.
            Column(
                Modifier.widthIn(max = MessageWidths.outgoing).bubbleBody(true)
                    .combinedClickable(onClick = { menu = true }, onLongClick = { menu = true }),
                horizontalAlignment = Alignment.End,
            ) {
                if (text.isNotBlank()) AppText(text, color = MaterialTheme.colorScheme.onSurface)
                if (attachments.isNotEmpty()) AttachmentChips(attachments, Modifier.padding(top = 4.dp))
            }
            // The items are passed as a lambda that maps each ScheduledAction to a MessageAction
            // with the same label, icon and handler.
            MessageActionsMenu(menu, { menu = false }, { actions.map { MessageAction(it.label, it.icon, it.onClick) } })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A failed message colours both the mark and the status text with the error colour.
            ScheduledMark(if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
            AppText(
                statusInfo, style = MaterialTheme.typography.labelMedium,
                color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** A scheduled message as a card of a list: text, status and the row's actions. */
@Composable
fun ScheduledCard(row: ScheduledRow) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        AppText(row.text, maxLines = 3)
        StatusLine(row.status, row.spinning)
        // The buttons keep a fixed order: send now, edit, delete. A null callback drops its
        // button, and a row with no callbacks gets no buttons.
        DetailButtons(
            *listOfNotNull(
                row.onSendNow?.let { "Отправить сейчас" to it },
                row.onEdit?.let { "Изменить" to it },
                row.onCancel?.let { "Удалить" to it },
            ).toTypedArray(),
        )
    }
}

/** A row of text buttons under a detail, in the given order. */
@Composable
fun DetailButtons(vararg buttons: Pair<String, () -> Unit>) {
    // spacedBy with Alignment.End packs the buttons against the right edge and wraps them onto new
    // lines when they do not fit.
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End)) {
        buttons.forEach { (label, onClick) -> TextButton(onClick) { AppText(label) } }
    }
}

/** The round send button of a composer: filled while there is something to send, a spinner while [busy]. */
@Composable
fun SendButton(
    canSend: Boolean,
    busy: Boolean,
    hueOverride: Color?,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // The fill depends only on canSend, so a busy button keeps its filled colour while clicks are
    // disabled.
    val fill = when {
        !canSend -> scheme.surfaceVariant
        else -> hueOverride ?: scheme.primary
    }
    // Clicks need both canSend and not busy, so a spinning button cannot be pressed again.
    Surface(
        onClick = onClick,
        enabled = canSend && !busy,
        modifier = modifier.size(44.dp).semantics { this.contentDescription = contentDescription },
        shape = CircleShape,
        color = fill,
        contentColor = if (canSend) scheme.onPrimary else scheme.onSurfaceVariant,
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = scheme.onPrimary)
            else Icon(Icons.AutoMirrored.Outlined.Send, null, Modifier.size(22.dp))
        }
    }
}

/** One attachment as a compact chip: a file or picture icon, the name and the size. */
@Composable
fun AttachmentChip(attachment: AttachmentRef) {
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null mime type counts as a plain file. For example "image/png" shows the picture
            // icon and "application/pdf" shows the file icon.
            val isImage = attachment.mimeType?.startsWith("image/") == true
            Icon(
                if (isImage) Icons.Outlined.Image else Icons.AutoMirrored.Outlined.InsertDriveFile, null,
                Modifier.padding(end = 6.dp).size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Column {
                AppText(attachment.name, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The size line is left out when sizeBytes is null, so the chip then shows only
                // the name.
                attachment.sizeBytes?.let {
                    AppText(formatBytes(it), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
