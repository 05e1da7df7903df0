package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/**
 * [text] with its emoji runs set in [EmojiFamily] and its text-presentation symbols in
 * [TextSymbolFamily]. Unchanged where the platform draws emoji itself ([EMOJI_SPANS] false) or
 * the catalogue is not loaded yet.
 */
fun withEmojiFont(text: AnnotatedString): AnnotatedString {
    if (!EMOJI_SPANS) return text
    val runs = EmojiCatalogCache.value?.presentation?.runs(text.text).orEmpty()
    if (runs.isEmpty()) return text
    return buildAnnotatedString {
        append(text)
        for (run in runs) {
            val family = (if (run.emoji) EmojiFamily else TextSymbolFamily) ?: continue
            addStyle(SpanStyle(fontFamily = family), run.range.first, run.range.last + 1)
        }
    }
}

@JvmName("withEmojiFontOf")
fun AnnotatedString.withEmojiFont(): AnnotatedString = withEmojiFont(this)

/** [withEmojiFont] of [text], made again once the emoji catalogue loads. */
@Composable
fun rememberEmojiText(text: AnnotatedString): AnnotatedString {
    val catalog = EmojiCatalogCache.value
    return remember(text, catalog) { withEmojiFont(text) }
}
