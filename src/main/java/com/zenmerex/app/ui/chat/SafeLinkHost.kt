/*
 * Wraps content so every link tap goes through SafeLinks.decide instead of straight to the
 * platform handler. The visible words and the disguised set are built once per text, from the raw
 * text when it is plain or from the markdown display form otherwise, and the guard checks each
 * tapped address against them. An Open decision goes to the outer handler at once. Any other
 * decision is kept in pending state, which drives one of two dialogs.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler

import com.zenmerex.app.core.text.RichCopy
import com.zenmerex.app.core.text.SafeLinks
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton

/**
 * Кладёт в композиции свой UriHandler: каждое нажатие на ссылку в тексте
 * проходит через SafeLinks.decide, а не уходит в систему сразу.
 * Адрес сверяется с видимым текстом; всё, что не открывается сразу,
 * показывается в диалоге.
 */
@Composable
fun SafeLinkHost(text: String, content: @Composable () -> Unit) {
    // Read here, outside the provider below, so the guard hands links to the outer handler rather
    // than to itself.
    val systemHandler = LocalUriHandler.current
    // Holds the tapped address with its decision; non-null means a dialog is shown, and a later
    // tap replaces it.
    var pending by remember { mutableStateOf<Pair<String, SafeLinks.Action>?>(null) }

    // Простой текст без разметки сверяется как есть.
    val plain = remember(text) { BubbleText.isPlain(text) }
    val visible = remember(text) {
        if (plain) text else RichCopy.drawnWords(MarkdownInput.forDisplay(text))
    }
    val disguised = remember(text) {
        if (plain) emptySet() else SafeLinks.disguised(MarkdownInput.forDisplay(text))
    }

    // Rebuilt whenever the visible words, the disguised set or the outer handler change, so the
    // check never uses stale text.
    val guard = remember(visible, disguised, systemHandler) {
        object : UriHandler {
            override fun openUri(uri: String) {
                when (val action = SafeLinks.decide(uri, visible, disguised)) {
                    // Any exception from the outer handler is discarded, so a link nothing can
                    // open does not crash the screen.
                    SafeLinks.Action.Open -> runCatching { systemHandler.openUri(uri) }
                    else -> pending = uri to action
                }
            }
        }
    }

    // Only the wrapped content sees the guard.
    CompositionLocalProvider(LocalUriHandler provides guard, content = content)

    pending?.let { (uri, action) ->
        val close: () -> Unit = remember { { pending = null } }
        // A refused link gets no open button, only dismissal.
        if (action == SafeLinks.Action.Refuse) {
            AlertDialog(
                onDismissRequest = close,
                title = { AppText("Эту ссылку не открыть") },
                text = {
                    AppText(
                        "Она ведёт не на сайт, а к файлу или программе на устройстве:" +
                            "\n$uri",
                    )
                },
                confirmButton = {
                    TextButton(onClick = close, content = { AppText("Понятно") })
                },
            )
        } else {
            AlertDialog(
                onDismissRequest = close,
                title = {
                    AppText(
                        when (SafeLinks.scheme(uri)) {
                            "mailto" -> "Написать письмо?"
                            "tel" -> "Позвонить?"
                            else -> "Открыть ссылку?"
                        },
                    )
                },
                text = { AppText(uri, style = MaterialTheme.typography.bodyMedium) },
                confirmButton = {
                    TextButton(
                        onClick = remember(systemHandler, uri) {
                            {
                                // Cleared before opening, so the dialog closes even if opening
                                // throws.
                                pending = null
                                runCatching { systemHandler.openUri(uri) }
                            }
                        },
                        content = { AppText("Открыть") },
                    )
                },
                dismissButton = {
                    TextButton(onClick = close, content = { AppText("Отмена") })
                },
            )
        }
    }
}
