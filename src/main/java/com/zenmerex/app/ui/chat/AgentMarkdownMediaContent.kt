/*
 * Shows an agent reply as markdown together with its media attachments in an incoming bubble. The
 * bubble is capped at whichever is narrower: the space actually available or the standard
 * incoming-message width. A streaming indicator appears underneath while the reply is still
 * arriving.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.core.model.ChatItem
import kotlin.comparisons.minOf

@Composable
internal fun AgentMarkdownMediaContent(
    item: ChatItem.AgentText,
    time: String,
    ink: Color,
    media: List<BubbleAttachment>,
    reactions: MessageReactions,
) {
    BoxWithConstraints {
        // BoxWithConstraints provides maxWidth, so on a screen narrower than
        // MessageWidths.incoming the bubble shrinks to fit instead of overflowing.
        val bubbleMaxWidth = minOf(maxWidth, MessageWidths.incoming)
        // Audio playback is turned off here. The footer lambda exists only while item.streaming is
        // true, so the indicator disappears once streaming ends.
        MediaMessageContent(
            outgoing = false,
            maxBubbleWidth = bubbleMaxWidth,
            text = item.text,
            markdown = true,
            alignEnd = false,
            stamp = time,
            textColor = ink,
            textStyle = MaterialTheme.typography.bodyLarge,
            media = media,
            reactions = reactions,
            playAudio = null,
            footer = if (item.streaming) ({ StreamingIndicator() }) else null,
        )
    }
}
