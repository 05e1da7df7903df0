package com.zenmerex.app.ui.term

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.ClipboardManager

import com.zenmerex.app.core.term.TermKey

import kotlinx.coroutines.CoroutineScope

/**
 * Hardware-key handler for [TerminalPageContent]. Passes the native key event to
 * typeKey; a clipboard paste goes through give with the clipboard text.
 */
internal class TerminalKeyHandler(
    private val onSend: (String) -> Unit,
    private val onKey: (TermKey) -> Unit,
    private val clipboard: ClipboardManager,
    private val onPaste: (String) -> Unit,
    private val scope: CoroutineScope,
    private val bridge: MutableState<String>,
    private val onLoopback: suspend (String) -> String,
) : (KeyEvent) -> Boolean {
    /**
     * Returns typeKey's result as the handled flag for the key event.
     */
    override fun invoke(event: KeyEvent): Boolean =
        typeKey(
            event.nativeKeyEvent,
            onSend,
            onKey,
            {
                // With no text on the clipboard the paste does nothing; otherwise the text goes to
                // give with false as its last argument.
                clipboard.getText()?.text?.let { txt ->
                    give(onSend, onPaste, scope, bridge, onLoopback, txt, false)
                }
            },
        )
}
