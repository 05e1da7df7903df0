/*
 * Renders the inside of an outgoing user chat bubble, taking a media layout when attachments exist
 * and a text-only layout otherwise. Each branch builds optional reply-quote and forward-card slots
 * as composable lambdas and hands them, with the text, time, reactions and meta, to
 * MediaMessageContent or MessageContent. Text is selectable only for non-forwarded plain text, and
 * scheduled items reserve 15.dp of trailing meta width. The forward card's click target comes from
 * contentChatId.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.theme.ExtraColors

@Composable
internal fun UserBubbleContent(
    media: List<BubbleAttachment>,
    item: ChatItem.User,
    shown: String,
    ink: Color,
    time: String,
    reactions: MessageReactions,
    meta: @Composable () -> Unit,
    metaIn: @Composable (Color) -> Unit,
    onOpenReply: ((ReplyRef) -> Unit)?,
    content: MessageContent? = null,
    onOpenForwardSource: ((String) -> Unit)? = null,
    extra: ExtraColors,
) {
    if (media.isNotEmpty()) {
        BoxWithConstraints {
            // The smaller of the box's constraint and the outgoing limit wins, so a wide screen
            // never stretches media past MessageWidths.outgoing.
            val maxWidth = minOf(maxWidth, MessageWidths.outgoing)
            val bodyStyle = MaterialTheme.typography.bodyLarge

            val replyTo = item.replyTo
            val replyContent: (@Composable (Modifier) -> Unit)? = if (replyTo != null) {
                { modifier ->
                    val clickAction = onOpenReply?.let { click -> remember(click, replyTo) { { click(replyTo) } } }
                    ReplyQuote(replyTo, ink, ink, clickAction, modifier)
                }
            } else null

            val forwardInfo = item.forward
            val forwardContent: (@Composable (Modifier) -> Unit)? = if (forwardInfo != null) {
                { modifier ->
                    val sourceChatId = contentChatId(content, forwardInfo)
                    // clickAction stays null unless both a source chat id and an
                    // onOpenForwardSource handler exist.
                    val clickAction = sourceChatId?.let { id ->
                        onOpenForwardSource?.let { open -> remember(open, id) { { open(id) } } }
                    }
                    ForwardCard(forwardInfo, ink, ink, clickAction, modifier)
                }
            } else null

            // The media path always passes no error and no pending pulse, and uses metaIn instead
            // of the plain meta slot.
            MediaMessageContent(
                outgoing = true,
                maxWidth = maxWidth,
                shown = shown,
                time = time,
                error = null,
                textColor = ink,
                textStyle = bodyStyle,
                replyContent = replyContent,
                attachments = media,
                reactions = reactions,
                textSelectable = isPlainText(item),
                showPendingPulse = false,
                metaIn = metaIn,
                reserveMetaTrailingWidth = if (item.scheduled) 15.dp else 0.dp,
                forwardContent = forwardContent,
            )
        }
    } else {
        // Forwarded bubbles are sized by a fixed marker instead of the quoted text.
        val widthText = if (item.forward != null) "> forwarded" else withQuoteForWidth(shown, item.replyTo)

        val replyTo = item.replyTo
        val replyContent: (@Composable () -> Unit)? = if (replyTo != null) {
            {
                // Same stable click wrapping as the media branch, with a 6.dp gap below the quote.
                val clickAction = onOpenReply?.let { click -> remember(click, replyTo) { { click(replyTo) } } }
                ReplyQuote(replyTo, ink, ink, clickAction, Modifier.padding(bottom = 6.dp))
            }
        } else null

        val forwardInfo = item.forward
        val forwardContent: (@Composable () -> Unit)? = if (forwardInfo != null) {
            {
                val sourceChatId = contentChatId(content, forwardInfo)
                val clickAction = sourceChatId?.let { id ->
                    onOpenForwardSource?.let { open -> remember(open, id) { { open(id) } } }
                }
                // The 8.dp gap under the card applies only when there is visible text below it, so
                // a text-less forward leaves no empty space.
                ForwardCard(
                    forwardInfo,
                    ink,
                    ink,
                    clickAction,
                    Modifier.padding(bottom = if (shown.isNotBlank()) 8.dp else 0.dp),
                )
            }
        } else null

        // Unlike the media branch, this path uses the fixed outgoing width rather than measured
        // constraints, and sizes the bubble from widthText while ChatMarkdown draws the shown
        // text.
        MessageContent(
            text = shown,
            textSelectable = isPlainText(item),
            textColor = ink,
            metaColor = ink,
            outgoing = true,
            time = time,
            reactions = reactions,
            maxWidth = MessageWidths.outgoing,
            widthText = widthText,
            meta = meta,
            reserveMetaTrailingWidth = if (item.scheduled) 15.dp else 0.dp,
            replyContent = replyContent,
            forwardContent = forwardContent,
            textContent = {
                ChatMarkdown(
                    shown,
                    chatMarkdownColors(true),
                    chatMarkdownTypography(extra.userBubbleText),
                )
            },
        )
    }
}

/** True when the item has no forward and its text is plain. */
private fun isPlainText(item: ChatItem.User): Boolean =
    item.forward == null && BubbleText.isPlain(item.text)

/**
 * A non-null content always decides the result, even when its source chat is null: content without
 * a source gives null and does not fall back to forward.fromSessionId, while a null content gives
 * fromSessionId.
 */
private fun contentChatId(
    content: MessageContent?,
    forward: ForwardRef
): String? = when {
    content != null -> content.source?.chat?.id
    else -> forward.fromSessionId
}
