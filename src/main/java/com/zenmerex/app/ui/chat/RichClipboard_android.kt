package com.zenmerex.app.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import com.zenmerex.app.core.text.RichCopy

/** Returns a copy action that puts a clip's plain text and HTML on the system clipboard. */
@Composable
fun rememberRichCopy(): (RichCopy.Clip) -> Unit {
    val context = LocalContext.current
    // Keyed on context so the copy lambda is rebuilt only when the context changes.
    return remember(context) {
        { clip: RichCopy.Clip ->
            val manager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The plain text is kept as the fallback for paste targets that ignore HTML.
            manager.setPrimaryClip(ClipData.newHtmlText("ZenmeRex", clip.plain, clip.html))
            Unit
        }
    }
}

/** Provides a Markdown-aware clipboard manager to [content] for pastes. */
@Composable
fun RichPaste(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val base = LocalClipboardManager.current
    // Remembered per context and base, so recompositions reuse one wrapper.
    val markdown = remember(context, base) { MarkdownPasteClipboard(context, base) }
    // Only composables inside content see the Markdown manager; everything outside keeps base.
    CompositionLocalProvider(LocalClipboardManager provides markdown, content = content)
}

/** Provides a clipboard to [content] that adds HTML to annotated selection copies. */
@Composable
fun RichSelectionCopy(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalClipboard provides rememberRichSelectionClipboard(), content = content)
}

@Composable
fun rememberRichSelectionClipboard(): RichSelectionClipboard {
    val context = LocalContext.current
    val base = LocalClipboard.current
    val legacy = LocalClipboardManager.current
    // A new wrapper is built whenever any of the three sources changes.
    return remember(context, base, legacy) { RichSelectionClipboard(context, base, legacy) }
}
