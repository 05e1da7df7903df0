package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/** The family emoji are drawn with; read in composition so text keyed on it is laid out again when it changes. */
val emojiFamily get() = EmojiFamily

/**
 * [text] with the emoji font on its emoji runs and the text-symbol font on text-presentation runs,
 * where the platform draws emoji through spans ([EMOJI_SPANS]); elsewhere, and until the catalog is
 * loaded, the text as it is.
 */
fun withEmojiFont(text: AnnotatedString): AnnotatedString {
    if (!EMOJI_SPANS) return text
    val runs = EmojiCatalogCache.value?.presentation?.runs(text.text).orEmpty()
    if (runs.isEmpty()) return text
    return buildAnnotatedString {
        append(text)
        for (run in runs) {
            val family = if (run.emoji) EmojiFamily else TextSymbolFamily ?: continue
            addStyle(SpanStyle(fontFamily = family), run.range.first, run.range.last + 1)
        }
    }
}

/** [withEmojiFont] of [text], kept while the text, the emoji family and the catalog stay. */
@Composable
fun rememberEmojiText(text: AnnotatedString): AnnotatedString =
    remember(text, emojiFamily, EmojiCatalogCache.value) { withEmojiFont(text) }
