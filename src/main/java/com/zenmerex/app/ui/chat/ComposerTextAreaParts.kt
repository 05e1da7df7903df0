/*
 * Shows one message TextFieldValue as a column of parts, text fields between tables, where each
 * text field edits only its slice and every edit is mapped back into the full value through
 * ComposerTables. The fields share maps keyed by part index: focus requesters, the latest text
 * layouts and flags for consumed arrow presses. An unmodified ↑/↓ on a field's first or last line
 * goes to onArrow, whose shape matches composerTextAreaMoveFocus, moving the selection into the
 * neighbouring text part and focusing it. The MutableState holds the value made by a pasted table
 * or a new leading line, and ordinary edits reset it to null.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppBasicTextField
import com.zenmerex.app.ui.common.AppText

private fun composerTextAreaValue(state: MutableState<TextFieldValue?>): TextFieldValue? = state.value

private fun composerTextAreaSetValue(state: MutableState<TextFieldValue?>, value: TextFieldValue?) { state.value = value }

// Вставленная таблица (если есть) запоминается в state и уходит наружу вместо исходного значения.
private fun composerTextAreaChange(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    state: MutableState<TextFieldValue?>,
    next: TextFieldValue,
) {
    // pastedTable compares the old and new full values; when it returns null, state is reset to
    // null and next goes out unchanged.
    val pasted = ComposerTables.pastedTable(value, next)
    composerTextAreaSetValue(state, pasted)
    onValueChange(pasted ?: next)
}

/** Плейсхолдер поверх пустого поля ввода. */
@Composable
private fun composerTextAreaPlaceholder(value: TextFieldValue, placeholder: String, inner: @Composable () -> Unit) {
    Box {
        if (value.text.isEmpty()) {
            AppText(
                placeholder,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        inner()
    }
}

/** Текстовый кусок сообщения между таблицами: своё поле ввода с фокусом и навигацией ↑/↓. */
@Composable
private fun composerTextAreaField(
    value: TextFieldValue,
    part: FieldPart,
    focused: Boolean,
    requesters: HashMap<Int, FocusRequester>,
    index: Int,
    onArrow: (Boolean) -> Boolean,
    consumed: HashMap<Int, Boolean>,
    transformation: VisualTransformation,
    layouts: HashMap<Int, TextLayoutResult>,
    onValueChange: (TextFieldValue) -> Unit,
    textStyle: TextStyle,
    state: MutableState<TextFieldValue?>,
) {
    // The cast assumes only text parts reach this field; sub is the slice it shows, and its
    // selection is what the arrow check reads.
    val sub = ComposerTables.sub(value, part as FieldPart.Text)
    LaunchedEffect(focused) {
        // The range check includes both bounds, so a cursor placed at text.start or text.end by a
        // focus move still counts. runCatching keeps a failed focus request from ending the effect
        // with an exception.
        if (focused && value.selection.start in part.start..part.end) {
            runCatching { requesters[index]?.requestFocus() }
        }
    }
    // Each edit of the slice is spliced back into the full value with withText before the
    // pasted-table check.
    AppBasicTextField(
        value = sub,
        onValueChange = { next ->
            composerTextAreaChange(value, onValueChange, state, ComposerTables.withText(value, part, next))
        },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
            .focusRequester(requesters.getOrPut(index) { FocusRequester() })
            .onPreviewKeyEvent { event ->
                // Отпускание клавиши, нажатие которой уже увело фокус, тоже поглощается.
                if (event.type == KeyEventType.KeyUp && consumed.values.remove(true)) {
                    // values.remove(true) drops one true flag from whichever index set it, because
                    // the release arrives at the newly focused field rather than at the one that
                    // recorded the press.
                    return@onPreviewKeyEvent true
                }
                // Anything but an unmodified ↑/↓ press, including every KeyUp, passes through to
                // the field.
                val up = verticalArrow(event) ?: return@onPreviewKeyEvent false
                // The stored layout is of the transformed text, so the cursor end is mapped
                // through the same transformation before its line is looked up.
                val offset = transformation.filter(sub.annotatedString).offsetMapping
                    .originalToTransformed(sub.selection.end)
                // Otherwise the field moves the cursor within itself; the flag set here marks the
                // matching KeyUp for swallowing.
                if (onEdgeLine(layouts[index], offset, up) && onArrow(up)) {
                    consumed[index] = true
                    true
                } else {
                    false
                }
            }
            .semantics { contentDescription = if (index == 0) "Сообщение" else "Сообщение, продолжение" },
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        visualTransformation = transformation,
        onTextLayout = { layouts[index] = it },
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
    )
}

/**
 * Like the removal below, this hands the rebuilt full value straight to onValueChange and leaves
 * state untouched.
 */
private fun composerTextAreaEditTable(
    onValueChange: (TextFieldValue) -> Unit,
    value: TextFieldValue,
    part: FieldPart,
    table: MdTable,
) {
    onValueChange(ComposerTables.withTable(value, part as FieldPart.Table, table))
}

private fun composerTextAreaRemoveTable(onValueChange: (TextFieldValue) -> Unit, value: TextFieldValue, part: FieldPart) {
    onValueChange(ComposerTables.withoutTable(value, part as FieldPart.Table))
}

/**
 * Переводит курсор в соседнее текстовое поле (выше/ниже) и фокусит его. ↑ в первом поле
 * вставляет пустую строку в начало текста. true, если событие обработано; false, если
 * соседнего текстового поля нет.
 */
private fun ColumnScope.composerTextAreaMoveFocus(
    index: Int,
    parts: List<FieldPart>,
    requesters: HashMap<Int, FocusRequester>,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    state: MutableState<TextFieldValue?>,
    up: Boolean,
): Boolean {
    // With parts [Text, Table, Text], ↓ from index 0 finds a table at target 1, so text is null
    // and the call returns false.
    val target = if (up) index - 1 else index + 1
    val text = parts.getOrNull(target) as? FieldPart.Text
    val requester = requesters[target]
    // This branch comes before the neighbour check, so it applies even when no other part exists,
    // and the new value is stored in state as a pasted table is.
    if (up && index == 0) {
        val next = TextFieldValue("\n" + value.text, TextRange(0))
        composerTextAreaSetValue(state, next)
        onValueChange(next)
        return true
    }
    if (text != null && requester != null) {
        // The cursor lands at the end of the part above or the start of the part below, inside the
        // range the field's focus effect checks; clearing composition drops any unfinished IME
        // composition.
        onValueChange(value.copy(selection = TextRange(if (up) text.end else text.start), composition = null))
        runCatching { requester.requestFocus() }
        return true
    }
    return false
}

/** true для ↑, false для ↓ (нажатие без модификаторов), иначе null. */
private fun verticalArrow(e: KeyEvent): Boolean? {
    if (e.type == KeyEventType.KeyDown && !e.isShiftPressed && !e.isCtrlPressed && !e.isAltPressed
        && !e.isMetaPressed
    ) {
        return when (e.key) {
            Key.DirectionUp -> true
            Key.DirectionDown -> false
            else -> null
        }
    }
    return null
}

/** Стоит ли offset на первой (up) или на последней строке раскладки. */
internal fun onEdgeLine(layout: TextLayoutResult?, offset: Int, up: Boolean): Boolean {
    // Before the first layout arrives, no line counts as an edge, so arrows stay inside the field.
    if (layout == null) {
        return false
    }
    val line = layout.getLineForOffset(offset.coerceIn(0, layout.layoutInput.text.length))
    if (up) {
        return line == 0
    }
    return line == layout.lineCount - 1
}
