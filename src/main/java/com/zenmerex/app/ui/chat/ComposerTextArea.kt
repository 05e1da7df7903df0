/*
 * Renders the chat composer input from one TextFieldValue. If ComposerTables.split returns a
 * single part, it shows one text field; otherwise it shows a scrolling column with a separate
 * field for each text segment and a TableGrid for each table. Each segment edit is mapped back to
 * the whole text by offsetting it with the segment's start, so the caller only ever holds one
 * string and selection. After an edit made through change, an effect waits until the new text
 * comes back in value, then moves focus to the text segment holding the cursor. Focus requesters
 * and table state live in maps keyed by segment index.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppBasicTextField

/**
 * Поле ввода композера: без таблиц — одно обычное поле, с таблицами — столбец из текстовых
 * сегментов (каждый со своей панелью форматирования) и сеток таблиц.
 */
@Composable
fun ComposerTextArea(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onFormat: ((TextFieldValue) -> TextFieldValue) -> Unit,
    sizeModifier: Modifier,
    placeholder: String,
    transformation: VisualTransformation,
    onKey: (KeyEvent) -> Boolean,
    onSend: () -> Unit,
    focusRequester: FocusRequester? = null,
    /** Запросить фокус поля сразу при показе. */
    requestInputFocus: Boolean = false,
) {
    val style = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface)
    // The split is redone only when the text changes, not when only the selection moves; each
    // part's start and end are offsets into the full text.
    val parts = remember(value.text) { ComposerTables.split(value.text) }
    // Requesters are created lazily with getOrPut and reused by segment index when the text is
    // split again.
    val textFocus = remember { HashMap<Int, FocusRequester>() }
    val cellFocus = remember { HashMap<Pair<Int, Int>, FocusRequester>() }
    // Состояние сеток таблиц по индексу сегмента.
    val doors = remember { HashMap<Int, TableDoor>() }
    // Значение после правки: когда оно дойдёт до поля, фокус уходит в текстовый сегмент под курсором.
    var focusText by remember { mutableStateOf<TextFieldValue?>(null) }

    // Marks the edited value as a pending focus target before forwarding it. The table edit and
    // delete callbacks call onValueChange directly, so they never move focus into text.
    fun change(next: TextFieldValue) {
        focusText = next
        onValueChange(next)
    }

    // Reruns when value.text changes, so a pending target is picked up once the parent delivers
    // the new text.
    LaunchedEffect(focusText, value.text) {
        val place = focusText ?: return@LaunchedEffect
        // If the parent has not applied the edit yet, nothing happens, and the effect retries on
        // the next text change.
        if (place.text != value.text) return@LaunchedEffect
        val cursor = place.selection.start
        // The range is inclusive, so a cursor sitting exactly on a boundary still matches the
        // adjoining text segment.
        val idx = parts.indices.firstOrNull { i ->
            val text = parts[i] as? FieldPart.Text ?: return@firstOrNull false
            cursor in text.start..text.end
        }
        // FocusRequester.requestFocus throws when its node is not attached, for example when the
        // segment has not been composed yet.
        if (idx != null) runCatching { textFocus[idx]?.requestFocus() }
        // Clearing the target lets the table grids become active again (see popFresh).
        focusText = null
    }

    // The caller's focusRequester, requestInputFocus, keyboard options, semantics and placeholder
    // are used only on this single-part path.
    if (parts.size == 1) {
        LaunchedEffect(requestInputFocus, focusRequester) {
            if (requestInputFocus) focusRequester?.requestFocus()
        }
        val brush = SolidColor(MaterialTheme.colorScheme.primary)
        val keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
        AppBasicTextField(
            value = value,
            onValueChange = ::change,
            modifier = Modifier
                .fillMaxWidth()
                .then(sizeModifier)
                .padding(horizontal = 14.dp, vertical = 10.dp)
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onPreviewKeyEvent(onKey)
                .semantics { contentDescription = "Сообщение" },
            textStyle = style,
            keyboardOptions = keyboardOptions,
            visualTransformation = transformation,
            cursorBrush = brush,
            decorationBox = { inner ->
                Box {
                    // The placeholder shows only when the whole message is empty.
                    if (value.text.isEmpty()) {
                        Text(placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    inner()
                }
            },
        )
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(sizeModifier)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 4.dp)
    ) {
        parts.forEachIndexed { index, part ->
            when (part) {
                is FieldPart.Text -> {
                    // remember is tied to this position in the loop, so each text segment keeps
                    // its own toolbar.
                    val formatting = remember { FormattingToolbar() }
                    FormattingHost(formatting, enabled = true, formatting = true, onFormat = onFormat) {
                        val requester = textFocus.getOrPut(index) { FocusRequester() }
                        val length = part.end - part.start
                        // The full selection is clipped into the segment. For a part at 10..20, a
                        // cursor at 25 becomes 10 (the segment's end), and a cursor at 3 becomes
                        // 0.
                        val segment = TextFieldValue(
                            text = value.text.substring(part.start, part.end),
                            selection = TextRange(
                                (value.selection.start - part.start).coerceIn(0, length),
                                (value.selection.end - part.start).coerceIn(0, length),
                            ),
                        )
                        // Example: segment "abc" at 10..13 is edited to "abcd" with the cursor at
                        // 4. Range 10..13 of the full text is replaced and the cursor becomes 14.
                        AppBasicTextField(
                            value = segment,
                            onValueChange = { next ->
                                change(
                                    TextFieldValue(
                                        text = value.text.replaceRange(part.start, part.end, next.text),
                                        selection = TextRange(
                                            part.start + next.selection.start,
                                            part.start + next.selection.end,
                                        ),
                                    )
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(requester)
                                .onPreviewKeyEvent(onKey),
                            textStyle = style,
                            visualTransformation = transformation,
                            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        )
                    }
                }
                is FieldPart.Table -> {
                    val table = part.table
                    val start = part.start
                    val end = part.end
                    // selection.min keeps the check correct when the selection is reversed.
                    val popStart = value.selection.min
                    // Сетка активна, пока курсор стоит внутри таблицы и фокус не ждёт переноса в текст.
                    val popFresh = start <= popStart && popStart <= end && focusText == null
                    val door = doors.getOrPut(index) { TableDoor() }
                    TableGrid(
                        table,
                        popFresh,
                        door,
                        { changed: MdTable ->
                            val rendered = changed.toMarkdown()
                            // The cursor lands just after the new table text, which is still
                            // inside the inclusive table range, so the grid stays active after the
                            // edit.
                            onValueChange(
                                TextFieldValue(
                                    text = value.text.replaceRange(part.start, part.end, rendered),
                                    selection = TextRange(part.start + rendered.length),
                                )
                            )
                        },
                        {
                            // Removes the table's markdown and leaves the cursor where the table
                            // began.
                            onValueChange(
                                TextFieldValue(
                                    text = value.text.removeRange(part.start, part.end),
                                    selection = TextRange(part.start),
                                )
                            )
                        },
                        { down: Boolean ->
                            // Выход стрелкой из таблицы в соседний текстовый сегмент.
                            val target = parts.getOrNull(if (down) index + 1 else index - 1) as? FieldPart.Text
                            // Reports no move when the neighbour in that direction is missing or
                            // is not a text segment.
                            if (target == null) {
                                false
                            } else {
                                // Going down puts the cursor at the next segment's start; going up
                                // puts it at the previous segment's end. Routing through change
                                // makes the focus effect move focus there, and the pending target
                                // turns popFresh off in the meantime.
                                change(value.copy(selection = TextRange(if (down) target.start else target.end)))
                                true
                            }
                        },
                        onSend,
                    )
                }
            }
        }
    }
}

private const val HEADER_KEY = -1L
private val CellGap = 1.dp
private val CellPadding = 10.dp
private val EdgeTouch = 16.dp
