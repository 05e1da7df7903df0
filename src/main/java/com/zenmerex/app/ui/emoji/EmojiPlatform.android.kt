package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import com.zenmerex.app.core.emoji.EmojiCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal const val EMOJI_REPLACES_KEYBOARD = true

internal const val EMOJI_SPANS = false

@Composable
internal fun RegisterEmojiFont() {} // nothing to register on Android

@Composable
internal fun rememberEmojiCatalog(): EmojiCatalog? {
    // Starts from the cached catalog; otherwise the asset is loaded on the IO dispatcher.
    val ctx = LocalContext.current
    // Yields null until the catalog is available; callers must handle that. It restarts if the
    // context changes.
    return produceState(EmojiCatalogCache.value, ctx) {
        if (value == null) {
            value = withContext(Dispatchers.IO) {
                // The whole asset is read off the main thread and decoded as UTF-8.
                EmojiCatalogCache.load { ctx.assets.open("emoji/emoji.txt").use { it.readBytes().decodeToString() } }
            }
        }
    }.value
}

internal val TextSymbolFamily: FontFamily? = null // null: system default

// Android uses the default font family for emoji.
internal val EmojiFamily: FontFamily = FontFamily.Default
