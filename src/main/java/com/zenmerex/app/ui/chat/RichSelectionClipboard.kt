/*
 * Wraps a Compose clipboard so that selection copies can either be captured or given HTML. While
 * take runs a copy, setClipEntry passes the entry to its listener instead of storing it. Otherwise
 * the entry is stored on the base clipboard. If that entry's single item has Annotation spans, the
 * system clipboard then gets a plain-plus-HTML clip built from the legacy manager's annotated
 * text.
 */
package com.zenmerex.app.ui.chat

import android.content.ClipData
import android.content.Context
import android.text.Annotation
import android.text.Spanned
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.zenmerex.app.core.text.RichCopy
import com.zenmerex.app.core.text.SelectionCopy

class RichSelectionClipboard(
    private val context: Context,
    private val base: Clipboard,
    private val legacy: ClipboardManager,
) : Clipboard {
    private var taking: ((ClipEntry?) -> Unit)? = null

    override val nativeClipboard get() = base.nativeClipboard

    override suspend fun getClipEntry(): ClipEntry? = base.getClipEntry()

    /** Runs [copy] and returns the text it tried to put on the clipboard, without storing it. */
    fun take(copy: () -> Unit): String? {
        var out: String? = null
        val listener = { entry: ClipEntry? ->
            out = entry?.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
        }
        taking = listener
        try {
            copy()
        } finally {
            // Cleared in finally, so a copy that throws never leaves later copies diverted.
            taking = null
        }
        return out
    }

    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        taking?.let { return it(clipEntry) }
        base.setClipEntry(clipEntry)
        // Entries with zero or several items, or with text that is not Spanned, stay as stored.
        val spanned = clipEntry?.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.text as? Spanned ?: return
        val spans = spanned.getSpans(0, spanned.length, Annotation::class.java)
        if (spans.isEmpty()) return
        val annotated: AnnotatedString? = runCatching { legacy.getText() }.getOrNull()
        val clip: RichCopy.Clip = annotated?.let(SelectionCopy::of) ?: return
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        manager.setPrimaryClip(ClipData.newHtmlText("ZenmeRex", clip.plain, clip.html))
    }
}
