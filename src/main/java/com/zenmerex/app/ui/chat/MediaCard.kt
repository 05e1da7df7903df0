package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.theme.LocalAppTokens
import kotlin.comparisons.minOf

/** Largest width of the photo block; it never grows past the available width. */
private val PhotoMax = 300.dp
/**
 * E.g. maxWidth 240dp gives 240dp; 360dp gives 300dp.
 */
internal fun photoBlockWidth(maxWidth: Dp): Dp = minOf(PhotoMax, maxWidth)

/** Media without a caption, shown inside the standard bubble shell. Draws
 *  nothing when there is no media. */
@Composable
fun MediaCard(
    mine: Boolean,
    media: List<BubbleAttachment>,
    maxWidth: Dp,
    modifier: Modifier = Modifier,
) {
    // Returning before MessageBubble avoids drawing an empty bubble shell.
    if (media.isEmpty()) return
    // A media-only bubble: wrap the media in the standard bubble shell (the
    // same surface a text bubble gets), so audio/photos sit in a proper
    // bubble, not bare on the wallpaper.
    MessageBubble(mine, BubbleGroup(), "", null, null, null, modifier, false, false) { ink ->
        MediaMessageContent(
            mine,
            maxWidth,
            "",
            null,
            null,
            ink,
            MaterialTheme.typography.bodyLarge,
            null,
            media,
        )
    }
}

/** "Переслано от Имя" forward header: the small muted label and a SemiBold
 *  name, so the sender isn't mistaken for the message's author. */
internal fun forwardLine(name: String, ink: Color): AnnotatedString =
    buildAnnotatedString {
        withStyle(SpanStyle(color = ink.copy(alpha = 0.72f))) { append("Переслано от\n") }
        withStyle(SpanStyle(color = ink, fontWeight = FontWeight.SemiBold)) { append(name) }
    }

/** The author / forward plate and the reply quote stacked at a round video's
 *  top. Both sit on the agent-bubble colour and are corner-clipped; the
 *  header is at most two lines (three with both author and forward) and
 *  ellipsizes. */
@Composable
private fun RoundPlates(
    author: BubbleAuthor?,
    forwardedFrom: String?,
    replyTo: ReplyRef?,
    onOpenReply: ((ReplyRef) -> Unit)?,
) {
    // With no author, forward or reply there is nothing to stack.
    if (author == null && forwardedFrom == null && replyTo == null) return
    // Colour from the agent-bubble token. No token -> cardColor.
    val plate = LocalAppTokens.current?.agentBubble
        ?.takeIf { it != Color.Unspecified } ?: cardColor()
    // Ink is taken as for an agent bubble (mine = false) because the plate always uses the
    // agent-bubble colour, whichever side the message is on.
    val ink = bubbleInk(mine = false)
    val shape = RoundedCornerShape(10.dp)
    // Bottom padding comes before clip and background, so the 4dp gap under each plate stays
    // transparent; width is capped at the round video's size so plates never exceed it.
    val plateWidth = androidx.compose.ui.Modifier
        .padding(bottom = 4.dp)
        .widthIn(max = com.zenmerex.app.ui.video.RoundVideoSize)
    // Author + forward merge into one top plate.
    val label = buildAnnotatedString {
        if (author != null) append(authorLine(author, ink))
        if (forwardedFrom != null) {
            // The separator goes only between author and forward, so the label never starts with a
            // blank line.
            if (author != null) append("\n")
            append(forwardLine(forwardedFrom, ink))
        }
    }
    // Label is empty when only a reply is present, so then no header plate is drawn.
    if (label.isNotEmpty()) {
        AppText(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            modifier = plateWidth
                .clip(shape)
                .background(plate)
                .padding(horizontal = 8.dp, vertical = 3.dp),
            maxLines = if (author != null && forwardedFrom != null) 3 else 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
    if (replyTo != null) {
        // The jump lambda is remembered per handler and reply, so ReplyQuote gets the same
        // instance across recompositions; a null handler passes no jump.
        ReplyQuote(
            ref = replyTo,
            ink = ink,
            accent = MaterialTheme.colorScheme.primary,
            onClick = onOpenReply?.let { j -> remember(j, replyTo) { { j(replyTo) } } },
            modifier = plateWidth.clip(shape).background(plate).padding(4.dp),
        )
    }
}

/** Author line for a round plate: the colour-coded name in semibold, then the
 *  persona label as muted secondary text. */
internal fun authorLine(author: BubbleAuthor, ink: Color): AnnotatedString =
    buildAnnotatedString {
        withStyle(SpanStyle(color = author.color, fontWeight = FontWeight.SemiBold)) {
            append(author.name)
        }
        // A null label leaves just the name.
        author.label?.let { label ->
            withStyle(SpanStyle(color = ink.copy(alpha = 0.6f))) { append(" · $label") }
        }
    }
