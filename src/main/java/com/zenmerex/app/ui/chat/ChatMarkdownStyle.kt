/*
 * Supplies the chat's markdown styling (colors and a type scale built on the theme's body text)
 * and a message time label, plus small private helpers for copying and tinting user bubbles. The
 * colors and typography read from MaterialTheme and LocalExtraColors, so they must be called from
 * composition. Each explicit argument (text color, link color) overrides its theme default only
 * when non-null. The time label shares one faded foreground color between its optional scheduled
 * mark and the time text.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.text.RichCopy
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.theme.ExtraColors
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.theme.MonoStyle
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.MarkdownColors
import com.mikepenz.markdown.model.MarkdownTypography

/** Клип текста пузыря: с форматированием, если сообщение пересланное или его текст не plain. */
private fun userBubbleClip(text: String, item: ChatItem.User, onClip: (RichCopy.Clip) -> Unit) {
    // The formatting flag checks item.text, not the passed text. A forwarded message keeps
    // formatting even when its text is plain, and a non-forwarded one keeps it only when
    // BubbleText.isPlain returns false.
    onClip(BubbleText.clip(text, item.forward != null || !BubbleText.isPlain(item.text)))
}

private fun ClipboardManager.copyUserText(text: String) {
    // Wrapping in an AnnotatedString with no spans puts only the raw characters on the clipboard,
    // with no styling.
    setText(AnnotatedString(text))
}

/** Отдаёт цвет пузыря содержимому, которое от него зависит. */
@Composable
private fun userBubbleTint(tint: Color, content: @Composable (Color) -> Unit) {
    // The tint is passed through unchanged, and content is invoked exactly once.
    content(tint)
}

/** Цвета markdown в чате: на своём пузыре текст цвета userBubbleText, иначе onSurface. */
@Composable
public fun chatMarkdownColors(onBubble: Boolean = false, text: Color? = null): MarkdownColors = markdownColor(
    text = text ?: if (onBubble) LocalExtraColors.current.userBubbleText
        else MaterialTheme.colorScheme.onSurface,
    codeBackground = LocalExtraColors.current.codeBackground,
    inlineCodeBackground = LocalExtraColors.current.codeBackground,
    dividerColor = MaterialTheme.colorScheme.outlineVariant,
    Color.Transparent,
)

/**
 * Шкала chat-markdown: заголовки крупнее основного текста, `#`…`####` жирные, `#####` и
 * `######` полужирные. Текст кода и inline-кода окрашивается из [LocalExtraColors].
 */
@Composable
public fun chatMarkdownTypography(linkColor: Color? = null): MarkdownTypography = run {
    // Every heading and the paragraph and list styles derive from bodyLarge, so they keep the
    // theme's body font family.
    val body = MaterialTheme.typography.bodyLarge
    // Line height is always six sp above the font size, so h(23) yields 23sp text on a 29sp line;
    // weight defaults to Bold.
    fun h(size: Int, weight: FontWeight = FontWeight.Bold) = body.copy(
        fontSize = size.sp, fontWeight = weight, lineHeight = (size + 6).sp,
    )
    // Code and inline code share one style, and links fall back to the theme link color when
    // linkColor is null.
    markdownTypography(
        h1 = h(23),                                  // `#`
        h2 = h(20),                                  // `##`
        h3 = h(18),                                  // `###`
        h4 = h(16),
        h5 = h(16, FontWeight.SemiBold),
        h6 = h(16, FontWeight.SemiBold),
        code = MonoStyle.copy(color = LocalExtraColors.current.codeText),
        inlineCode = MonoStyle.copy(color = LocalExtraColors.current.codeText),
        paragraph = body,
        list = body,
        textLink = TextLinkStyles(SpanStyle(color = linkColor ?: LocalExtraColors.current.link,
            fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.Underline)),
    )
}

/** Метка времени сообщения; у отложенного перед временем стоит [ScheduledMark]. */
@Composable
fun MessageTimeLabel(atMs: Long, modifier: Modifier = Modifier, scheduled: Boolean = false) {
    // Computed once so the scheduled mark and the time text use the same faded color.
    val fg = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f)
    Row(
        modifier = modifier.servicePill(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Emitted before the text, so with Start arrangement the mark sits left of the time.
        if (scheduled) ScheduledMark(fg)
        AppText(MessageTime.label(atMs), color = fg, style = MaterialTheme.typography.labelSmall)
    }
}
