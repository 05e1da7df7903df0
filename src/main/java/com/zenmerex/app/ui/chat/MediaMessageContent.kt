/*
 * Renders one chat message that carries attachments as a full-width column aligned to the sender's
 * side, with the bubble on top and an optional status line under it. MessageMenuArea wraps the
 * bubble and receives the clip shape, the reaction pick and a rendered copy of the text.
 * MessageBubble draws the frame inside it, and MediaMessageBubbleItem fills that frame with the
 * attachments, the reply quote and the text.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.common.AppText

/** Shared bubble chrome for any message carrying attachments, with an optional status line below it. */
@Composable
fun MediaMessageBubble(
    modifier: Modifier,
    isMine: Boolean,
    menuItems: List<MessageMenuItem>,
    mediaCount: Int,
    group: BubbleGroup,
    noTail: Boolean,
    reactions: MessageReactions?,
    onLinkClick: (String) -> Unit,
    text: String,
    statusLabel: String?,
    time: String,
    state: TickState,
    onLongPress: () -> Unit,
    maxWidth: Dp,
    attachments: List<Attachment>,
    replyTo: ReplyRef?,
    quoteText: String?,
    author: BubbleAuthor,
    style: TextStyle,
    textColor: Color,
    onQuoteTap: (String) -> Unit,
    statusOk: Boolean,
) {
    // Alignment is End for the user's own messages, so both the bubble and the status line sit on
    // that side.
    Column(
        modifier = modifier.fillMaxWidth().bubbleRow(isMine),
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
    ) {
        // If reactions is null, the pick argument is null as well.
        MessageMenuArea(
            menuItems,
            // Media bubbles get plain rounded corners; text-only ones keep the tailed bubble shape.
            if (mediaCount > 0) Modifier.clip(RoundedCornerShape(12.dp))
            else Modifier.clip(BubbleShape(isMine, group, !group.bottom && !noTail)),
            true,
            reactions?.pick,
            onLinkClick,
            // Plain text as is, markdown only when the message actually uses formatting.
            if (BubbleText.isPlain(text)) MessageBody(text, false, onLinkClick)
            else MessageBody(MarkdownInput.forDisplay(text), onLinkClick = onLinkClick),
        ) {
            // hasMedia and showTail repeat the conditions used for the clip shape above, so change
            // them together. When group.bottom is true, no tail is drawn whatever noTail holds.
            MessageBubble(
                isMine, group, text, time, state, reactions,
                hasMedia = mediaCount > 0,
                showTail = !group.bottom && !noTail,
                onLongClick = onLongPress,
            ) {
                MediaMessageBubbleItem(
                    maxWidth, attachments, replyTo, quoteText, author, text, isMine,
                    time, reactions, state, style, textColor, onQuoteTap,
                )
            }
        }
        // Only a null label skips the status line; an empty string still gets a padded row.
        if (statusLabel != null) {
            // The error colour is used whenever statusOk is false. bubbleBody(isMine) lines the
            // label up with the bubble's side.
            AppText(
                statusLabel,
                style = MaterialTheme.typography.labelSmall,
                color = if (statusOk) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.error,
                modifier = Modifier.bubbleBody(isMine).padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
    }
}
