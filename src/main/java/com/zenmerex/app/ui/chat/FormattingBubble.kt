/*
 * Draws a popup menu just above a recorded text selection. It offers whichever clipboard actions
 * the recorded menu carries and, when formatting is on, Markdown toggles that reach the field
 * through onFormat as a transform of its value. Every button runs its action and then hides the
 * toolbar.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.text.input.TextFieldValue

/**
 * The composer's own selection menu, drawn over the selection that [toolbar] recorded: the clipboard actions
 * the field offers and, while [formatting], the Markdown toggles for the selection.
 */
@Composable
internal fun FormattingBubble(
    toolbar: FormattingToolbar,
    onFormat: ((TextFieldValue) -> TextFieldValue) -> Unit,
    formatting: Boolean,
) {
    // With no recorded menu nothing is drawn, so hiding the toolbar is what removes the popup on
    // the next composition.
    val menu = toolbar.menu ?: return
    // Each action closes the menu, as the system toolbar does.
    fun act(run: () -> Unit) { run(); toolbar.hide() }
    // The popup's top sits 56dp above the selection's top, converted to pixels with the current
    // density, and is clamped at 0. For example, a top of 100px at density 2 gives 100 − 112 =
    // −12, which the clamp raises to 0.
    Popup(offset = IntOffset(menu.rect.left.toInt(), (menu.rect.top - with(LocalDensity.current) { 56.dp.toPx() }).toInt().coerceAtLeast(0)), onDismissRequest = toolbar::hide) {
        Surface(shape = RoundedCornerShape(12.dp), tonalElevation = 3.dp, shadowElevation = 3.dp) {
            Row {
                menu.cut?.let { TextButton({ act(it) }) { Text("Вырезать") } }
                menu.copy?.let { TextButton({ act(it) }) { Text("Копировать") } }
                menu.paste?.let { TextButton({ act(it) }) { Text("Вставить") } }
                menu.selectAll?.let { TextButton({ act(it) }) { Text("Выбрать всё") } }
                if (formatting) for ((format, label) in FormatLabels) {
                    // The button hands over a function rather than a value, so the caller applies
                    // the toggle to whatever field value it holds at that moment.
                    TextButton({ act { onFormat { v -> MarkdownInput.toggle(v, format) } } }) {
                        Text(label, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}

private val FormatLabels = listOf(MdFormat.Bold to "Ж", MdFormat.Italic to "К", MdFormat.Strike to "З", MdFormat.Code to "</>")
