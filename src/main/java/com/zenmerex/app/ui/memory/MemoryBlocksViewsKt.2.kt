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

@Composable
private fun areaEditorRemoveButton(
    part: MemoryBlocks.Part,
    busy: MutableState<Boolean>,
    parts: MutableState<List<MemoryBlocks.Part>>,
) {
    RowActionButton("Убрать", enabled = !busy.value, onClick = remember(part) { {
        // `minus` on a list drops only the first element equal to this part.
        parts.value = parts.value - part
    } })
}

@Composable
private fun ColumnScope.areaEditorResults(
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
        val canSearch = !busy.value && query.value.isNotBlank()
        RowActionButton("Найти", enabled = canSearch, onClick = remember(scope, client, block) { {
            // The trimmed text is read once at click time. Edits made while the search runs do not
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
        if (shown.count == 0) {
            Hint(
                "Пока ничего близкого нет — область всё равно можно собрать: " +
                    "новые воспоминания попадут в неё сами.",
                modifier = Modifier.padding(16.dp),
            )
        }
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
        ActionRow(
            title = "Добавить «${name.value}»",
            icon = Icons.Outlined.Add,
            enabled = !busy.value && (shown.count == 0 || selected.value.isNotEmpty()),
            onClick = remember(shown) { {
                // Пустой список островов — когда ничего не найдено или выбраны все острова.
                val pickedAll =
                    shown.count != 0 && selected.value.size != shown.islands.size
                parts.value = parts.value + MemoryBlocks.Part.Query(
                    query = name.value,
                    islands = if (pickedAll) selected.value.toList() else emptyList(),
                )
                // Clearing the query and preview hides the Add row, so the same part cannot be
                // appended twice from one search.
                query.value = ""
                preview.value = null
            } },
        )
    }
}

/**
 * Добавляет готовую часть в список или убирает её, если она там уже есть.
 */
private fun MutableState<List<MemoryBlocks.Part>>.toggleReadyPart(part: MemoryBlocks.Part.Ready) {
    // Membership goes by equality, so an equal part already present is removed rather than added
    // again.
    value = if (part in value) value - part else value + part
}
