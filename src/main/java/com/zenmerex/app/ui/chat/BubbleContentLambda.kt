/*
 * Renders a chat bubble's body inside a BoxWithConstraints, choosing between a Markdown text
 * layout and a layout with media and extra lines. Both branches get the same width cap. The media
 * branch receives its reply quote, forward line and author line as optional pieces, each null when
 * the matching input is absent.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.theme.LocalExtraColors

/** Bubble body: bare text goes through [MessageContent]; anything with media, a reply quote,
 *  a forward line or an author line goes through [MediaMessageContent]. */
@Composable
internal fun BubbleContentLambda(
    mine: Boolean,
    time: String,
    ticks: TickState,
    text: String,
    style: TextStyle,
    media: List<BubbleAttachment>,
    replyTo: ReplyRef?,
    forwardedFrom: String?,
    reactions: MessageReactions,
    onOpenReply: ((ReplyRef) -> Unit)?,
    author: BubbleAuthor?,
    quoteAccent: Color,
    contentColour: Color,
    allowedWidth: Dp,
) {
    BoxWithConstraints {
        // Caps content at whichever is narrower, the measured space or the caller's limit. For
        // example, a maxWidth of 300.dp and an allowedWidth of 280.dp give 280.dp.
        val constrainedMaxContentWidth = minOf(maxWidth, allowedWidth)
        // Blank text never takes this branch. A bubble holding only whitespace and nothing else
        // goes to MediaMessageContent instead.
        if (media.isEmpty() && replyTo == null && forwardedFrom == null && author == null && text.isNotBlank()) {
            // Text-only bubble: non-plain text is prepared for display before rendering as Markdown.
            val rendered = if (BubbleText.isPlain(text)) text else MarkdownInput.forDisplay(text)
            // Gives MessageContent the plain or Markdown result for the original text, not for the
            // prepared string.
            val isPlain = BubbleText.isPlain(text)
            // Own bubbles use the content colour; others use the theme link colour, falling back to primary.
            val linkColour = if (mine) {
                contentColour
            } else {
                // Falls back to the scheme primary colour when the extra colours leave link
                // unspecified.
                LocalExtraColors.current.link.takeIf { it.isSpecified } ?: MaterialTheme.colorScheme.primary
            }
            // The meta slot draws the time and ticks in the bubble's content colour.
            MessageContent(
                rendered,
                isPlain,
                contentColour,
                linkColour,
                mine,
                time,
                reactions,
                constrainedMaxContentWidth,
                rendered,
                { BubbleMeta(time = time, ticks = ticks, ink = contentColour) },
                ticks,
            ) {
                // Only own bubbles pass contentColour into the Markdown typography. Others pass
                // null.
                ChatMarkdown(
                    content = rendered,
                    colors = chatMarkdownColors(mine, contentColour),
                    typography = chatMarkdownTypography(if (mine) contentColour else null),
                )
            }
        } else {
            // The reply slot takes a Modifier from its caller. Its click lambda is remembered,
            // keyed on both the callback and the ref, and is null when onOpenReply is null.
            MediaMessageContent(
                mine,
                constrainedMaxContentWidth,
                text,
                time,
                ticks,
                contentColour,
                style,
                replyTo?.let { ref ->
                    @Composable { m: Modifier ->
                        ReplyQuote(
                            ref,
                            contentColour,
                            quoteAccent,
                            onClick = onOpenReply?.let { cb -> remember(cb, ref) { { cb(ref) } } },
                            modifier = m,
                        )
                    }
                },
                media,
                forwardedFrom?.let { forwardLine(it, contentColour) },
                reactions,
                author?.let { authorLine(it, contentColour) },
            )
        }
    }
}
