/*
 * Renders the area editor's form below its bar and changes the editor's state directly. The name,
 * parts, area id, busy flag and error are MutableState holders owned by the caller. The
 * search-by-meaning state is remembered here and handed to areaEditorResults. While loaded is null
 * the sheet is still loading, so the theme and search groups wait for it. Delete and save each
 * build their action object and invoke it inside runArea, which also receives the shared busy and
 * error holders.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionItemRow
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.sideways
import kotlinx.coroutines.CoroutineScope

/**
 * The area editor's sheet below its bar: the name, the parts the area is built from (each can be
 * removed), the ready themes, the search by meaning with its islands, and delete/save.
 */
@Composable
internal fun ColumnScope.AreaEditorBody(
    scope: CoroutineScope,
    client: HappierClient,
    edit: AreaEdit,
    enableFor: String?,
    onDone: (MemoryBlocks.Area?, MemoryBlocks.Block?) -> Unit,
    loaded: MemoryBlocks.Areas?,
    name: MutableState<String>,
    parts: MutableState<List<MemoryBlocks.Part>>,
    areaId: MutableState<String?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    assistantName: (String) -> String?,
) {
    val block = edit.block
    // These five search holders are remembered here rather than in AreaEditor, so they reset
    // whenever this body leaves composition.
    val query = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf<MemoryBlocks.Preview?>(null) }
    val previewOf = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf(emptySet<String>()) }
    val note = remember { mutableStateOf("") }
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // This is the caller's error holder, filled by a failed load in AreaEditor or by a delete
        // or save run through runArea.
        error.value?.let { Notice(it, true) }
        // Typing is cut to 40 characters, and the field is locked while busy.
        AppTextField(
            name.value, { name.value = it.take(40) }, Modifier.fillMaxWidth(),
            singleLine = true, enabled = !busy.value, label = { AppText("Название") },
        )
        Group("Из чего она собрана", "Воспоминание попадает в область, если подходит хотя бы под одно.") {
            // While parts is empty, Save stays disabled, because its enabled check requires at
            // least one part.
            if (parts.value.isEmpty()) Hint("Пока пусто — добавьте тему или поиск по смыслу ниже.", Modifier.padding(16.dp))
            parts.value.forEachIndexed { i, part ->
                if (i > 0) RowDivider(true)
                ActionItemRow(MemoryBlocks.partWords(part), trailing = { areaEditorRemoveButton(part, busy, parts) })
            }
        }
        val areas = loaded
        // After a failed load, loaded stays null and error is set, so the spinner hides and only
        // the notice remains; the groups below never appear.
        if (areas == null && error.value == null) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        if (areas != null) {
            Group("Готовые темы") {
                Row(
                    Modifier.sideways(rememberScrollState()).padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (kind in areas.ready) {
                        // A chip counts as selected when parts already holds an equal Ready part
                        // for this kind.
                        val part = MemoryBlocks.Part.Ready(kind)
                        AppChip(
                            selected = part in parts.value,
                            onClick = { parts.toggleReadyPart(part) },
                            label = { AppText(MemoryBlocks.areaTitle(kind).replaceFirstChar { it.uppercase() }) },
                            enabled = !busy.value,
                        )
                    }
                }
            }
            Group("По смыслу", "Найдёт воспоминания, близкие по смыслу, — можно оставить не все островки.") {
                // The trailing lambda turns an avatar folder into the assistant's name, or keeps
                // the folder itself when no assistant matches.
                areaEditorResults(scope, client, block, parts, query, preview, busy, note, previewOf, picked) { folder ->
                    assistantName(folder) ?: folder
                }
                // The note is filled through areaEditorResults and is hidden while empty.
                if (note.value.isNotEmpty()) Hint(note.value, Modifier.padding(16.dp))
            }
        }
        // areaId is set only when AreaEditor's load finds the edited area, so a new area never
        // offers delete.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only an area the computer already holds can be deleted.
            if (areaId.value != null) TextButton(
                onClick = { runArea(scope, busy, error) { AreaEditorDelete(client, block, onDone, areaId)() } },
                enabled = !busy.value,
            ) { AppText("Удалить", color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.weight(1f))
            // Save needs three things at once: the editor is not busy, the name is not blank and
            // there is at least one part.
            Button(
                onClick = { runArea(scope, busy, error) { AreaEditorSave(client, block, enableFor, onDone, name, areaId, parts)() } },
                enabled = !busy.value && name.value.isNotBlank() && parts.value.isNotEmpty(),
            ) { AppText("Сохранить") }
        }
    }
}
