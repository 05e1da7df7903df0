package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.LocalBubbleGlass
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.glassHere
import com.zenmerex.app.ui.common.glassSurface
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.LocalExtraColors

/**
 * One chat bubble. [group] decides where it sits in a run of consecutive same-side
 * messages and therefore which corners are squared; by default the tail shows only when
 * the bubble is not at the bottom of its run. [tailed] overrides that.
 *
 * [onClick] makes the whole message body clickable.
 *
 * The user's bubble is filled with the theme's `userBubble` colour. The agent's bubble uses
 * [incomingFill], either as a glass surface (when [allowGlass] is set and glass is enabled
 * here) or as a plain clipped background.
 *
 * Emoji-only messages (when [emojiAllowed]) skip the bubble and render as big emoji, with
 * their reactions underneath; [emojiTailInset] keeps the bubble body padding around them.
 */
@Composable
fun MessageBubble(
    mine: Boolean,
    group: BubbleGroup,
    text: String,
    time: String?,
    ticks: TickState? = null,
    reactions: MessageReactions? = null,
    modifier: Modifier = Modifier,
    emojiAllowed: Boolean = true,
    tailed: Boolean = !group.bottom,
    /** Whether this bubble may use the glass surface; when false it stays solid. */
    allowGlass: Boolean = true,
    incomingFill: Color = LocalAppTokens.current?.agentBubble?.takeIf { it != Color.Unspecified }
        ?: cardColor(),
    onClick: (() -> Unit)? = null,
    emojiTailInset: Boolean = true,
    // Body content; receives the ink colour to draw text in.
    content: @Composable (Color) -> Unit,
) {
    val ink = bubbleInk(mine)
    // With emoji disabled the count is forced to 0, so even emoji-only text goes down the normal
    // bubble path.
    val emojiCount = if (emojiAllowed) MessagePresentation.emojiCount(text) else 0

    if (emojiCount > 0) {
        // Emoji-only: big-emoji render without a bubble.
        Column(
            modifier = if (emojiTailInset) modifier.bubbleBody(mine) else modifier,
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            BigEmoji(text, emojiCount, time = time, ticks = ticks)
            reactions?.let {
                ReactionStrip(
                    it.list,
                    mine,
                    it.agentName,
                    it.pick?.pick,
                    it.fresh,
                    Modifier.wrapContentWidth(),
                    it.who,
                )
            }
        }
        // Returning here keeps the shape, fill and click handling below from applying to
        // emoji-only messages.
        return
    }

    val shape = BubbleShape(mine, group, tailed = tailed)
    val glassPrefs = LocalBubbleGlass.current
    val fill = if (mine) {
        Modifier.outgoingFill(shape, LocalExtraColors.current.userBubble)
    } else if (allowGlass && glassHere(glassPrefs)) {
        // The glass frame is taken from the same shape as the clip, so the glass edge lines up
        // with the clipped edge.
        Modifier.clip(shape).glassSurface(shape.glassFrame(), incomingFill, glass = glassPrefs)
    } else {
        Modifier.clip(shape).background(incomingFill)
    }
    val clickTarget = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // The click modifier comes after the fill. For the agent bubble the fill starts with
    // clip(shape), so the click ripple is drawn inside the bubble outline.
    Box(modifier = modifier.then(fill).then(clickTarget)) {
        // The body padding lives on an inner box, not on the caller's modifier.
        Box(modifier = Modifier.bubbleBody(mine)) {
            // Passing ink lets the content pick a text colour that contrasts with whichever fill
            // was chosen above.
            content(ink)
        }
    }
}

/**
 * Clips to the same shape the bubble draws, so touch handling can be limited to the
 * bubble. Emoji-only messages have no bubble and are returned unclipped.
 */
fun Modifier.bubbleTouches(
    mine: Boolean,
    group: BubbleGroup,
    text: String,
    emojiAllowed: Boolean = true,
    tailed: Boolean = !group.bottom,
): Modifier {
    // This must use the same emoji test as MessageBubble, so a message drawn without a bubble is
    // never clipped to a bubble shape it doesn't have.
    if (emojiAllowed && MessagePresentation.emojiCount(text) > 0) return this
    // Same arguments as the BubbleShape in MessageBubble, so the clip matches the drawn outline
    // exactly.
    return clip(BubbleShape(mine, group, tailed))
}

/**
 * The glyph colour for a bubble's content: the theme's `userBubbleText` (falling back to
 * `onPrimary`) for the user's bubble, `agentBubbleText` (falling back to `onSurface`) for
 * the agent's.
 */
@Composable
internal fun bubbleInk(mine: Boolean): Color {
    val tokens = LocalAppTokens.current
    val extra = LocalExtraColors.current
    return if (mine) {
        // Color.Unspecified counts as "not set" and falls back to the Material colour.
        extra.userBubbleText.takeIf { it != Color.Unspecified }
            ?: MaterialTheme.colorScheme.onPrimary
    } else {
        tokens?.agentBubbleText?.takeIf { it != Color.Unspecified }
            ?: MaterialTheme.colorScheme.onSurface
    }
}

/**
 * An emoji-only message: large glyphs with no bubble and the time chip at the lower right.
 * One emoji is 52sp, two are 44sp, more are 38sp.
 */
@Composable
internal fun BigEmoji(text: String, count: Int, time: String?, ticks: TickState?) {
    Box {
        AppText(
            text,
            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 6.dp, bottom = 8.dp),
            fontSize = when (count) {
                // Each line height is 10sp above its font size: 52/62, 44/54, 38/48.
                1 -> 52
                2 -> 44
                else -> 38
            }.sp,
            lineHeight = when (count) {
                1 -> 62
                2 -> 54
                else -> 48
            }.sp,
        )
        // The time chip sits on a rounded plate so it stays legible over whatever is behind it.
        if (time != null) {
            BubbleMeta(
                time,
                ticks,
                dayInk(),
                Modifier
                    .align(Alignment.BottomEnd)
                    .clip(RoundedCornerShape(10.dp))
                    .background(dayFill())
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            )
        }
    }
}
