package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val MetaGap = 10.dp
private val PadH = 14.dp
private val PadTop = 8.dp
private val PadBottom = 6.dp

/* The common layout of a bubble: short plain text laid out with its time, or a
 * markdown body over a foot line of the reactions and the time. [reply] and
 * [source] are shown above the body and [below] under it (null for none);
 * [meta] is drawn beside the time and [widthOf] is the text the bubble's width
 * is fitted to. */
@Composable
internal fun MessageContent(
    text: String,
    plain: Boolean,
    ink: Color,
    link: Color,
    mine: Boolean,
    time: String?,
    reactions: MessageReactions?,
    most: Dp,
    widthOf: String,
    meta: @Composable () -> Unit,
    ticks: TickState? = null,
    /* Extra width reserved next to the time. */
    extraMeta: Dp = 0.dp,
    reply: (@Composable () -> Unit)? = null,
    source: (@Composable () -> Unit)? = null,
    below: (@Composable () -> Unit)? = null,
    markdown: @Composable () -> Unit,
) {
    val aside =
        if (reply == null && source == null) null
        else (@Composable {
            reply?.invoke()
            source?.invoke()
        })
    val body = MaterialTheme.typography.bodyLarge
    // With no time, only [extraMeta] is reserved beside it.
    val timeWidth = if (time != null) rememberMetaWidth(time, ticks) else 0.dp
    val metaWidth = timeWidth + extraMeta
    val foot = rememberReactionsWidth(reactions)
    // An empty reaction list counts as none, so no room is reserved for reactions and they alone
    // do not bring up the foot.
    val had = reactions?.list?.isNotEmpty() == true
    BoxWithConstraints {
        val cap = minOf(maxWidth, most)
        // The markdown layout also takes plain text when there is a [below] block, since the
        // one-line layout has no slot for it.
        if (!plain || below != null) {
            /* The bubble hugs the width of [widthOf] up to the cap, keeping room
             * for the time and, when there are reactions, for them as well. */
            HugWidth(
                markdown = widthOf,
                style = body,
                padding = PadH,
                modifier = Modifier.widthIn(max = cap),
                minWidth = if (had) foot + MetaGap + metaWidth else metaWidth,
            ) {
                Column(
                    modifier = Modifier.padding(
                        start = PadH, top = PadTop, end = PadH, bottom = PadBottom,
                    ),
                ) {
                    aside?.invoke()
                    // Blank text skips the markdown body and keeps only the blocks around it.
                    if (text.isNotBlank()) MessageText { markdown() }
                    below?.invoke()
                    if (time != null || had) BubbleFoot(reactions, mine, ink, Modifier.padding(top = 2.dp), meta)
                }
            }
        } else {
            /* Plain text with its time on one line where it fits. */
            val lines = rememberTextFit(text, body, cap - PadH * 2, metaWidth, foot)
            // This shadows the [source] parameter, which [aside] already holds. Here it is only a
            // minimum width, applied when a reply or source block is shown.
            val source = if (aside != null) 140.dp else 0.dp
            /* Size the bubble to its longest line, but never past the cap; a
             * reply block needs at least 140.dp. */
            val width = (maxOf(lines?.width ?: 0.dp, source) + PadH * 2).let { if (it < cap) it else cap }
            // For example, a 100.dp longest line under a reply gives maxOf(100, 140) + 2 × 14 =
            // 168.dp, then clipped to the cap.
            Column(
               modifier = Modifier.width(width).padding(
                    start = PadH, top = PadTop, end = PadH, bottom = PadBottom,
                ),
            ) {
                aside?.invoke()
                // With no fit, only [aside] is drawn, and the width falls back to the padding
                // alone or 168.dp.
                lines?.let { fit ->
                    TextWithMeta(
                        rememberBubbleText(text, link),
                        body,
                        ink,
                        fit.inline && time != null,
                        mine,
                        reactions,
                        meta = meta,
                    )
                }
            }
        }
    }
}
