package com.zenmerex.app.ui.common

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * The kit's text: [style] (or its twin [typography]) with the given overrides; the colour falls
 * back on the style's, then on the content colour. [weight] is a twin of [fontWeight].
 */
@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    weight: FontWeight? = fontWeight,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    textDecoration: TextDecoration? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    autoSize: TextAutoSize? = null,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    typography: TextStyle = style,
) = AppText(
    AnnotatedString(text), modifier, color, style, fontSize, fontWeight, weight, fontFamily, letterSpacing, lineHeight,
    textAlign, textDecoration, overflow, softWrap, maxLines, autoSize, onTextLayout, typography,
)

/** [AppText] for styled text, with [inlineContent] for its placeholders. */
@Composable
fun AppText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    weight: FontWeight? = fontWeight,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    textDecoration: TextDecoration? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    autoSize: TextAutoSize? = null,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    typography: TextStyle = style,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
) {
    val merged = typography.merge(
        fontSize = fontSize, fontWeight = weight, fontFamily = fontFamily, letterSpacing = letterSpacing,
        lineHeight = lineHeight, textAlign = textAlign ?: TextAlign.Unspecified, textDecoration = textDecoration,
    )
    val ink = color.takeOrElse { merged.color.takeOrElse { LocalContentColor.current } }
    BasicText(
        text, modifier, merged.copy(color = ink), onTextLayout, overflow, softWrap, maxLines,
        inlineContent = inlineContent, autoSize = autoSize,
    )
}

/** A paragraph of body text in the secondary ink. */
@Composable
fun TextBlock(text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    AppText(text, color = color, style = MaterialTheme.typography.bodyMedium)
}

/** Secondary small text: captions, values under titles. */
@Composable
fun quietStyle(): TextStyle =
    MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)

/** The big title of a page. */
@Composable
fun largeTitleStyle(): TextStyle =
    MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold)

/** A short hint under a control or list, in the quiet style. */
@Composable
fun Hint(text: String, modifier: Modifier = Modifier) {
    AppText(text, modifier, style = quietStyle())
}

/** The width of the widest word of [text] in [style], so a label can be kept from splitting words. */
fun widestWordWidth(text: String, style: TextStyle, measurer: TextMeasurer): Int =
    text.split(' ', '\n').filter { it.isNotEmpty() }
        .maxOfOrNull { measurer.measure(it, style, maxLines = 1, softWrap = false).size.width } ?: 0

/** Text whose words are never broken: the font shrinks until the widest word fits the width. */
@Composable
fun WholeWordsText(
    text: String,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    val measurer = rememberTextMeasurer()
    val widest = remember(text, style, measurer) { widestWordWidth(text, style, measurer) }
    // The width comes from measuring (a plain layout, so parents may ask its intrinsic size, which a
    // subcomposing one refuses); a new width recomposes the text with the fitted size.
    val room = remember { mutableIntStateOf(0) }
    val fitted = if (widest > room.intValue && room.intValue > 0 && style.fontSize.isSp) {
        style.copy(fontSize = style.fontSize * (room.intValue.toFloat() / widest))
    } else style
    Layout({ AppText(text, color = color, style = fitted, maxLines = maxLines, overflow = overflow) }) { measurables, constraints ->
        if (constraints.hasBoundedWidth) room.intValue = constraints.maxWidth
        val text = measurables.single().measure(constraints)
        layout(text.width, text.height) { text.place(0, 0) }
    }
}

/** [WholeWordsText] for short labels such as titles under posters. */
@Composable
fun ShortWordsText(text: String, style: TextStyle, color: Color, maxLines: Int = Int.MAX_VALUE) =
    WholeWordsText(text, style, color, maxLines, TextOverflow.Ellipsis)
