/*
 * Builds the Compose pieces of an area editor: a query is typed, searched in the background, and
 * its matching islands are picked before the query is added as a part. The caller owns all the
 * states and every function here shares them, so each click reads their current values. A search
 * marks busy, clears the note and fills preview, and editing the query drops the preview again.
 * Adding a part turns the current name and island selection into a query part, then resets query
 * and preview.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun areaEditorRemoveButton(
    part: MemoryBlocks.Part,
    busy: MutableState<Boolean>,
    parts: MutableState<List<MemoryBlocks.Part>>,
) {
    // The lambda is remembered per part only, but it reads parts.value at click time, so it
    // removes from the current list. Removal is by equality, and List minus drops only the first
    // equal element.
    RowActionButton("Убрать", enabled = !busy.value, onClick = remember(part) { {
        parts.value = parts.value - part
    } })
}

@Composable
internal fun ColumnScope.areaEditorResults(
    scope: CoroutineScope,
    client: HappierClient,
    block: MemoryBlocks.Block,
    parts: MutableState<List<MemoryBlocks.Part>>,
    query: MutableState<String>,
    preview: MutableState<MemoryBlocks.Preview?>,
    busy: MutableState<Boolean>,
    note: MutableState<String>,
    name: MutableState<String>,
    selected: MutableState<Set<String>>,
    safeAfterDismissal: (String) -> String,
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each edit keeps at most 200 characters and clears the preview. This hides the add row,
        // so islands found for an older query can't be added under new text.
        AppTextField(
            value = query.value,
            onValueChange = remember {
                { text: String -> query.value = text.take(200); preview.value = null }
            },
            modifier = Modifier.weight(1f),
            label = { Text("Спросить о разделе") },
            singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        // Search stays disabled while a search runs, and for a blank or whitespace-only query.
        val canSearch = !busy.value && query.value.isNotBlank()
        RowActionButton("Найти", enabled = canSearch, onClick = remember(scope, client, block) { {
            // The trimmed text is taken once, at click time, so typing during the search doesn't
            // change what is asked.
            val asked = query.value.trim()
            runAreaEditorSearch(scope, busy, note) {
                val shown = areaEditorSearch(client, block, asked, query, note, preview, name, selected)
                preview.value = shown
            }
        } })
    }
    preview.value?.let { shown ->
        RowDivider(horizontal = true)
        // A zero count still shows the add row below, enabled with nothing selected, so a query
        // part without islands can be made.
        if (shown.count == 0) {
            Hint(
                "Пока ничего близкого нет — область всё равно можно собрать: " +
                    "новые воспоминания попадут в неё сами.",
                modifier = Modifier.padding(16.dp),
            )
        }
        // Each switch adds or removes its island id in selected, and it is disabled during a
        // search.
        shown.islands.forEach { island ->
            SwitchRow(
                title = islandWords(safeAfterDismissal, island),
                description =
                    "${island.size} ${ruPlural(island.size, "воспоминание", "воспоминания", "воспоминаний")}",
                checked = island.id in selected.value,
                onCheckedChange = remember(island) { { on: Boolean ->
                    selected.value = if (on) selected.value + island.id else selected.value - island.id
                } },
                enabled = !busy.value,
            )
        }
        // With islands found and none selected, the button stays off.
        ActionRow(
            title = "Добавить «${name.value}»",
            icon = Icons.Outlined.Add,
            enabled = !busy.value && (shown.count == 0 || selected.value.isNotEmpty()),
            onClick = remember(shown) { {
                // Пустой список островов — когда ничего не найдено или выбраны все острова.
                val pickedAll =
                    shown.count != 0 && selected.value.size != shown.islands.size
                // pickedAll is true only when some but not all of the shown islands are selected.
                // With 3 islands and 2 selected, those 2 ids are stored; with all 3 selected, the
                // list is empty.
                parts.value = parts.value + MemoryBlocks.Part.Query(
                    text = name.value,
                    islands = if (pickedAll) selected.value.toList() else emptyList(),
                )
                query.value = ""
                preview.value = null
            } },
        )
    }
}

/**
 * Добавляет готовую часть в список или убирает её, если она там уже есть.
 */
internal fun MutableState<List<MemoryBlocks.Part>>.toggleReadyPart(part: MemoryBlocks.Part.Ready) {
    // Membership uses equality, so an equal ready part already in the list is removed rather than
    // added twice.
    value = if (part in value) value - part else value + part
}

/** Runs a search of the area editor in the background: busy meanwhile, the old note cleared, a failure's text in the note. */
internal fun runAreaEditorSearch(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    note: MutableState<String>,
    action: suspend () -> Unit,
) {
    // Busy and note are set before the launch, so the buttons disable at once.
    busy.value = true
    note.value = ""
    scope.launch {
        runCatching { action() }.onFailure { note.value = it.message ?: "Не получилось" }
        // Busy is reset after runCatching, so a failed action also frees the editor. A failure
        // without a message shows the fallback text.
        busy.value = false
    }
}

/** Asks the computer which islands the query [asked] reaches; the preview shown afterwards (null when stale or without meaning). */
internal suspend fun areaEditorSearch(
    client: HappierClient,
    block: MemoryBlocks.Block,
    asked: String,
    query: MutableState<String>,
    note: MutableState<String>,
    preview: MutableState<MemoryBlocks.Preview?>,
    name: MutableState<String>,
    selected: MutableState<Set<String>>,
): MemoryBlocks.Preview? {
    // The search object gets the same states and leaves its result in preview, and the return
    // value is read back from that state once it finishes.
    AreaEditorPreviewSearch(client, block, asked, query, note, preview, name, selected)()
    return preview.value
}
