/*
 * Shows an agent reply as markdown in an incoming bubble with no media layout. It hands
 * MessageContent a ChatMarkdown lambda as the rendering body, plus a theme-derived link color and
 * optional timestamp metadata.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.ui.theme.LocalExtraColors

@Composable
internal fun AgentMarkdownTextContent(
    item: ChatItem.AgentText,
    ink: Color,
    time: String?,
    reactions: MessageReactions,
    hasMedia: Boolean,
) {
    // BubbleText.isPlain classifies the raw text, and MessageContent receives the result as
    // shortText.
    val shortText = BubbleText.isPlain(item.text)
    // Themes without a dedicated link color fall back to the primary color
    val linkColor = LocalExtraColors.current.link.takeIf { it.isSpecified } ?: MaterialTheme.colorScheme.primary
    // The metadata footer is added only when time is non-null. The streaming indicator goes into
    // statusText only when hasMedia is false, because AgentMarkdownMediaContent already shows that
    // indicator in its own footer, and this keeps it from appearing twice.
    MessageContent(
        item = item.text,
        shortText = shortText,
        ink = ink,
        linkColor = linkColor,
        alignEnd = false,
        stamp = time,
        reactions = reactions,
        maxBubbleWidth = MessageWidths.incoming,
        copyText = item.text,
        footer = { if (time != null) BubbleMeta(time, null, ink) },
        statusText = if (item.streaming && !hasMedia) ({ StreamingIndicator() }) else null,
        markdownContent = {
            ChatMarkdown(
                text = item.text,
                colors = chatMarkdownColors(ink = ink),
                typography = chatMarkdownTypography(),
            )
        },
    )
}
