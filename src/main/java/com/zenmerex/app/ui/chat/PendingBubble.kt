/*
 * Renders a not-yet-delivered outgoing message as a right-aligned bubble: attachments first, then
 * the text in a tinted rounded surface, then a small status label. PendingDelivery decides whether
 * the item is blocked, which switches the tint from primary to error and adds an action row. It
 * also decides whether the message may have reached the agent, which picks the pair of callbacks
 * offered. A null callback simply hides its button.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.PendingDelivery
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.files.MessageAttachments

// One composable bubble for a pending chat message, with its text,
// attachments, status label and the action buttons that suit its delivery state.
@Suppress("FunctionName", "LongParameterList", "LongMethod")
@Composable
fun PendingBubble(
    item: PendingItem,
    onRetry: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onResendAsNew: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
) {
    // Computed once and used for both the colour and whether the action row appears.
    val blocked = PendingDelivery.isBlocked(item)
    val tone =
        if (blocked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    // The smaller bottom-end corner (6 dp against 20 dp elsewhere) points the bubble toward the
    // right edge, matching the End alignment below.
    val shape = RoundedCornerShape(
        topStart = 20.dp, topEnd = 20.dp, bottomEnd = 6.dp, bottomStart = 20.dp,
    )
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        // Attachments sit above and outside the text surface, so a message with only attachments
        // gets no bubble.
        if (item.attachments.isNotEmpty()) {
            MessageAttachments(item.attachments, Modifier.padding(bottom = 4.dp))
        }
        if (item.text.isNotBlank()) {
            // Mixes 12% of the tone into the surface colour, giving a faint error or primary tint
            // rather than a see-through fill.
            Surface(
                color = tone.copy(alpha = 0.12f).compositeOver(MaterialTheme.colorScheme.surface),
                shape = shape,
                modifier = Modifier.widthIn(max = MessageWidths.outgoing),
            ) {
                // Long text is cut to six lines with an ellipsis.
                AppText(
                    item.text,
                    Modifier.padding(horizontal = 16.dp, vertical = 11.dp),
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 6,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // Shown in every state, even when the text and attachments are empty.
        AppText(
            pendingLabel(item),
            Modifier.padding(top = 3.dp, end = 4.dp).servicePill(),
            tone,
            style = MaterialTheme.typography.labelSmall,
        )
        if (blocked) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                if (PendingDelivery.mayHaveReachedAgent(item)) {
                    // The agent may already have received it, so no plain retry is offered.
                    onResendAsNew?.let { TextButton(it) { AppText("Als neu senden …") } }
                    onDismiss?.let { TextButton(it) { AppText("Ausblenden") } }
                } else {
                    // In this branch the message is treated as not received, so resending the same
                    // item or discarding it is offered.
                    onRetry?.let { TextButton(it) { AppText("Erneut senden") } }
                    onDelete?.let { TextButton(it) { AppText("Verwerfen") } }
                }
            }
        }
    }
}
