/*
 * Shows which memory areas of one block a single assistant can see, as switches that each save
 * immediately. AssistantAreasSheet holds the shared state (selected block, error text, busy flag,
 * pending area edit) and passes it down to the content and its rows. A switch change becomes a
 * full new area list, and saveAreas sends it in a coroutine. The returned block is written back
 * into the selected state and reported to the caller. While busy is set the sheet ignores
 * dismissal, and while an area edit is set the editor replaces the sheet.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Notice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Saves one area list for the selected block and keeps the busy and error states in step with the
 * request.
 */
private fun saveAreas(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    client: HappierClient,
    key: String,
    selected: MutableState<MemoryBlocks.Block>,
    onBlockChanged: (MemoryBlocks.Block) -> Unit,
    areas: List<String>,
) {
    // Both flags change before the coroutine starts, so the busy state takes effect at once and
    // any old error message disappears for the new attempt.
    busy.value = true
    error.value = null
    scope.launch {
        // runCatching turns a failed save into the onFailure branch, so execution still reaches
        // the reset of busy below. The default check compares sets, so order and repeats are
        // ignored: with DEFAULT_OPEN of [a, b], the list [b, a, a] is sent as null.
        runCatching {
            // The default set is sent as null
            MemoryBlocks.setOpen(
                client, selected.value.machineId, selected.value.id, key,
                areas.takeIf { it.toSet() != MemoryBlocks.DEFAULT_OPEN.toSet() },
            )
        }
            .onSuccess { updated ->
                selected.value = updated
                // The local selection is updated before the callback, so the sheet already shows
                // the saved block while the caller is told about it.
                onBlockChanged(updated)
            }
            .onFailure { e ->
                // Connectome failures carry their own message; use it directly
                error.value = if (e is Connectome.Failed && e.message != null) e.message!!
                else ErrorText.of(e, "не сохранилось")
            }
        // Runs after either outcome, so the switches and dismissal are enabled again.
        busy.value = false
    }
}

/**
 * Builds the next list from the current one. Adding appends the code and drops repeats, so [a, b]
 * plus b stays [a, b]. Removing drops only the first copy of the code, so [a, b] minus b gives
 * [a].
 */
internal fun assistantAreasSheetSwitch(
    cur: List<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    client: HappierClient,
    key: String,
    selected: MutableState<MemoryBlocks.Block>,
    onBlockChanged: (MemoryBlocks.Block) -> Unit,
    code: String,
    add: Boolean,
) {
    saveAreas(scope, busy, error, client, key, selected, onBlockChanged,
        if (add) (cur + code).distinct() else cur - code)
}

/**
 * A dismiss request is ignored while a save is in flight, so its result or error can still land in
 * the open sheet.
 */
private fun tryDismiss(
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
) {
    if (!busy.value) {
        onDismiss()
    }
}

@Composable
internal fun ColumnScope.AssistantAreasSheetContent(
    scope: CoroutineScope,
    selected: MutableState<MemoryBlocks.Block>,
    error: MutableState<String?>,
    openAreas: List<String>,
    onBlockChanged: (MemoryBlocks.Block) -> Unit,
    client: HappierClient,
    key: String,
    sessionId: String,
    busy: MutableState<Boolean>,
    ownAreas: MutableState<AreaEdit?>,
) {
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // sessionId is shown as the name of whoever sees these areas.
        AppText("Что видит $sessionId",
            Modifier.padding(horizontal = 4.dp),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold)
        AppText("из «${assistantAreasSheetBlock(selected).title}»",
            Modifier.padding(horizontal = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The notice appears only while an error is set, and every new save clears it.
        error.value?.let { Notice(it, error = true) }

        Group("Темы") {
            assistantAreaSwitches(
                selected, openAreas, onBlockChanged, scope, client, key,
                busy, error,
            )
        }
        Group("Ваши области",
            "Воспоминание из открытой вашей области видно, даже если его тема закрыта, — кроме чувствительного.") {
            ownAreaRows(
                selected, openAreas, onBlockChanged, scope, client, key,
                busy, error, ownAreas,
            )
        }
        Group("Чувствительное",
            "Закрыто, пока вы не откроете.") {
            sensitiveAreaRows(
                selected, openAreas, onBlockChanged, scope, client, key,
                busy, error,
            )
        }
    }
}

/**
 * What one assistant ([ownerAvatarKey], shown as [ownerName]) sees of [block]: its open themes,
 * own areas and sensitive ones, each a switch that saves at once. Every saved block goes to
 * [onSaved]; an own area opens the area editor in place of the sheet.
 */
@Composable
fun AssistantAreasSheet(
    client: HappierClient,
    block: MemoryBlocks.Block,
    ownerAvatarKey: String,
    ownerName: String,
    onDismiss: () -> Unit,
    onSaved: (MemoryBlocks.Block) -> Unit,
) {
    // Keyed by the block's machine and id, so opening a different block resets the selection.
    // Later saves of the same block replace it through this state instead.
    val selected = remember(block.machineId, block.id) { mutableStateOf(block) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // A non-null value means the area editor is showing in place of the sheet.
    val areaEdit = remember { mutableStateOf<AreaEdit?>(null) }
    val scope = rememberCoroutineScope()
    val edit = areaEdit.value
    if (edit != null) {
        AreaEditor(client, edit, ownerAvatarKey) { area, next -> onBlockPicked(areaEdit, onSaved, selected, area, next) }
        // Returning here draws the editor alone, so the editor and the sheet never appear
        // together.
        return
    }
    AdaptiveSheet(onDismiss = { tryDismiss(onDismiss, busy) }, busy.value) {
        // Open areas are recomputed from the selected block on every recomposition, so each switch
        // reflects the most recently saved block. The avatar key is used as the save key and the
        // owner name as the title.
        AssistantAreasSheetContent(
            scope, selected, error, selected.value.openTo(ownerAvatarKey), onSaved, client, ownerAvatarKey, ownerName,
            busy, areaEdit,
        )
    }
}
