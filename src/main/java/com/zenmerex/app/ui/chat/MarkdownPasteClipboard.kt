package com.zenmerex.app.ui.chat

import android.content.Context

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.zenmerex.app.core.text.HtmlToMarkdown

/**
 * A [ClipboardManager] whose [getText] prefers the clipboard's rich-text (HTML)
 * alternative, rendered to **Markdown** by [HtmlToMarkdown], so a paste carries the
 * structure of whatever the clipboard came from.
 *
 * The base [ClipboardManager.getText] only reads the plain-text item; when there is
 * no usable HTML, this wrapper passes the base text through.
 */
internal class MarkdownPasteClipboard(
    private val context: Context,
    private val base: ClipboardManager,
) : ClipboardManager by base {

    override fun getText(): AnnotatedString? {
        // Any failure reading the system clipboard is treated as no HTML.
        val html: String? = runCatching {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            // Only the first clip item is read. An empty clip gives null.
            cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.htmlText
        }.getOrNull()
        // A blank conversion falls back to the base plain text rather than pasting nothing.
        val fromHtml = html?.let { HtmlToMarkdown.convert(it) }?.takeIf { it.isNotBlank() }
        return fromHtml?.let { AnnotatedString(it) } ?: base.getText()
    }
}
