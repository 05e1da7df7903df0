package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppBasicTextField

private val CellPadding = 10.dp

/**
 * Поле ввода одной ячейки таблицы. Переводы строк и табуляции заменяются пробелами,
 * Enter переводит фокус к следующей ячейке, а вставленная сетка передаётся в `onPasteJson`.
 */
@Composable
internal fun TableCellBody(
    isHeader: Boolean,
    align: CellAlign?,
    focusManager: FocusManager,
    modifier: Modifier,
    width: Dp,
    scrollRow: () -> Unit,
    onPaste: (KeyEvent) -> Boolean,
    value: TextFieldValue,
    lineResult: Array<TextLayoutResult?>,
    onKey: (Boolean) -> Boolean,
    onPasteJson: (List<List<String>>) -> Unit,
    text: String,
    onChange: (String) -> Unit,
    focusedRef: MutableState<Boolean>,
    valueRef: MutableState<TextFieldValue>
) {
    val keyboardActions = remember(focusManager) {
        KeyboardActions(
            onNext = { focusManager.moveFocus(FocusDirection.Next) }
        )
    }
    // focusedRef is read by the Enter check and cleared once it moves focus, so focus moves only
    // once until this callback reports focus again.
    val reorder = remember(scrollRow) {
        { fs: FocusState -> focusedRef.value = fs.isFocused; if (fs.isFocused) scrollRow() }
    }
    // Rebuilt on every value change because the handler captures the current value.
    val handler = remember(onPaste, value, lineResult, onKey) { TableCellKeyHandler(onPaste, value, @Suppress("UNCHECKED_CAST") (lineResult as Array<TextLayoutResult>), onKey) }
    val contentDescription = "\u042F\u0447\u0435\u0439\u043A\u0430 \u0442\u0430\u0431\u043B\u0438\u0446\u044B"
    val contentDescription0 = "\u0417\u0430\u0433\u043E\u043B\u043E\u0432\u043E\u043A \u0441\u0442\u043E\u043B\u0431\u0446\u0430"
    // Keyed on value so that b and d come from the current text; focusedRef and valueRef are read
    // when it runs, so they need no key.
    val onValueChange = remember(value, onPasteJson, focusManager, text, onChange) {
        { nv: TextFieldValue ->
            val pasted = ComposerTables.pastedGrid(value, nv)
            if (pasted != null) {
                // The field keeps only the first pasted cell, trimmed, with the cursor at its end;
                // the whole grid goes to onPasteJson. For [["x ","y"]] the field shows "x" with
                // the cursor at 1.
                val t = pasted[0][0].trim()
                valueRef.value = TextFieldValue(t, TextRange(t.length))
                onPasteJson(pasted)
            } else {
                val sel = value.selection
                val b = value.text.substring(0, sel.min)
                val d = value.text.substring(sel.max)
                // b and d are the text around the old selection; for "ab" with the cursor at 1,
                // Enter yields "a\nb".
                if (nv.text == "$b\n$d") {
                    // Enter вставил \n на место выделения — это переход к следующей ячейке,
                    // а не перенос строки.
                    if (focusedRef.value) { focusedRef.value = false; focusManager.moveFocus(FocusDirection.Next) }
                } else {
                    // Each replacement swaps one char for one, so the selection copied from nv
                    // still points at the same offsets.
                    val flat = nv.copy(
                        text = nv.text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ')
                    )
                    valueRef.value = flat
                    // Only the trimmed text is compared, so whitespace-only edits update valueRef
                    // without calling onChange, but the untrimmed text is what gets passed
                    // on.
                    if (flat.text.trim() != text) onChange(flat.text)
                }
            }
        }
    }
    AppBasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .width(width)
            .fillMaxHeight()
            .background(
                if (isHeader) MaterialTheme.colorScheme.surfaceContainerHighest
                else MaterialTheme.colorScheme.surfaceContainerHigh
            )
            .padding(horizontal = CellPadding, vertical = 8.dp)
            .onFocusChanged(reorder)
            .onPreviewKeyEvent(handler)
            .semantics { this.contentDescription = if (isHeader) contentDescription0 else contentDescription },
        textStyle = MaterialTheme.typography.bodyMedium.copy(
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = if (isHeader) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = when (align) {
                // A null align falls through to Start.
                CellAlign.Center -> TextAlign.Center
                CellAlign.End -> TextAlign.End
                else -> TextAlign.Start
            }
        ),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            imeAction = ImeAction.Next
        ),
        keyboardActions = keyboardActions,
        onTextLayout = remember(lineResult) { { lineResult[0] = it } }
    )
}
