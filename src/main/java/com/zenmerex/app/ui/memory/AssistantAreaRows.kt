/*
 * Renders the switch rows of an assistant's memory-area sheet in three groups: ordinary areas, the
 * block's own areas followed by a create action, and sensitive areas. Every group reads the draft
 * block from one shared MutableState. A row is checked when its id is in controlledSensitive.
 * Every toggle goes through assistantAreasSheetSwitch with the same scope, client, busy flag and
 * error state. While areasBusy is true, the switches and the create action are disabled.
 * onBlockPicked closes the area editor and, when given a block, writes it into the draft and
 * reports it upward.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.assistantAreaSwitches(
    draftBlock: MutableState<MemoryBlocks.Block>,
    controlledSensitive: List<String>,
    onBlockChange: (MemoryBlocks.Block) -> Unit,
    scope: CoroutineScope,
    client: HappierClient,
    assistantId: String,
    areasBusy: MutableState<Boolean>,
    syncError: MutableState<String?>,
) {
    // Обычные зоны; чувствительные выводятся отдельной группой.
    val shown = assistantAreasSheetBlock(draftBlock).areas.filterNot {
        // The draft is read again for each area tested. Example: areas [a, b, c] with sensitive
        // [b] gives shown [a, c].
        assistantAreasSheetBlock(draftBlock).sensitive.contains(it)
    }
    // A divider goes only before rows after the first, so [a, c] renders a, divider, c.
    shown.forEachIndexed { index, area ->
        if (index > 0) RowDivider(startIndent = true)
        val label = MemoryBlocks.areaTitle(area).replaceFirstChar { it.uppercase() }
        // The checked state means membership in controlledSensitive for ordinary areas too, not
        // only sensitive ones.
        val checked = controlledSensitive.contains(area)
        // The lambda is rebuilt whenever a listed key changes, so a toggle always uses the current
        // controlledSensitive list and area.
        val onToggle = remember(scope, client, draftBlock, assistantId, onBlockChange, controlledSensitive, area) {
            { value: Boolean ->
                assistantAreasSheetSwitch(controlledSensitive, scope, areasBusy, syncError, client, assistantId, draftBlock, onBlockChange, area, value)
            }
        }
        SwitchRow(
            title = label,
            subtitle = null,
            checked = checked,
            enabled = !assistantAreasSheetFlag(areasBusy),
            onCheckedChange = onToggle,
        )
    }
}

@Composable
internal fun ColumnScope.ownAreaRows(
    draftBlock: MutableState<MemoryBlocks.Block>,
    controlledSensitive: List<String>,
    onBlockChange: (MemoryBlocks.Block) -> Unit,
    scope: CoroutineScope,
    client: HappierClient,
    assistantId: String,
    areasBusy: MutableState<Boolean>,
    syncError: MutableState<String?>,
    areaEdit: MutableState<AreaEdit?>,
) {
    // Own zones carry both a name and an id: the name becomes the title, while the id is what gets
    // checked and switched.
    val own = assistantAreasSheetBlock(draftBlock).own
    own.forEach { zone ->
        val label = zone.name.replaceFirstChar { it.uppercase() }
        // Membership is tested by zone id, so two zones with the same name stay independent.
        val checked = controlledSensitive.contains(zone.id)
        val onToggle = remember(scope, client, draftBlock, assistantId, onBlockChange, controlledSensitive, zone) {
            { value: Boolean ->
                assistantAreasSheetSwitch(controlledSensitive, scope, areasBusy, syncError, client, assistantId, draftBlock, onBlockChange, zone.id, value)
            }
        }
        SwitchRow(
            title = label,
            subtitle = null,
            checked = checked,
            enabled = !assistantAreasSheetFlag(areasBusy),
            onCheckedChange = onToggle,
        )
        // Unlike the other groups, a divider follows every own row, including the last, which
        // separates the list from the create action below it.
        RowDivider(startIndent = true)
    }
    // Clicking opens the editor with an AreaEdit holding the draft block as read at click time and
    // a null second argument.
    ActionRow(
        text = "Создать область",
        icon = Icons.Outlined.Add,
        enabled = !assistantAreasSheetFlag(areasBusy),
        onClick = remember(draftBlock) {
            { areaEdit.value = AreaEdit(assistantAreasSheetBlock(draftBlock), null) }
        },
    )
}

@Composable
internal fun ColumnScope.sensitiveAreaRows(
    draftBlock: MutableState<MemoryBlocks.Block>,
    controlledSensitive: List<String>,
    onBlockChange: (MemoryBlocks.Block) -> Unit,
    scope: CoroutineScope,
    client: HappierClient,
    assistantId: String,
    areasBusy: MutableState<Boolean>,
    syncError: MutableState<String?>,
) {
    // Sensitive areas keep the block's stored order and use the same divider-before-all-but-first
    // rule.
    assistantAreasSheetBlock(draftBlock).sensitive.forEachIndexed { index, area ->
        if (index > 0) RowDivider(startIndent = true)
        val label = MemoryBlocks.areaTitle(area).replaceFirstChar { it.uppercase() }
        val checked = controlledSensitive.contains(area)
        val onToggle = remember(scope, client, draftBlock, assistantId, onBlockChange, controlledSensitive, area) {
            { value: Boolean ->
                assistantAreasSheetSwitch(controlledSensitive, scope, areasBusy, syncError, client, assistantId, draftBlock, onBlockChange, area, value)
            }
        }
        // The subtitle repeats the checked state as text: open when the area is in
        // controlledSensitive, closed otherwise.
        SwitchRow(
            title = label,
            subtitle = if (controlledSensitive.contains(area)) "открыто" else "закрыто",
            checked = checked,
            enabled = !assistantAreasSheetFlag(areasBusy),
            onCheckedChange = onToggle,
        )
    }
}

internal fun onBlockPicked(areaEdit: MutableState<AreaEdit?>, onBlockChange: (MemoryBlocks.Block) -> Unit, draftBlock: MutableState<MemoryBlocks.Block>, area: MemoryBlocks.Area?, block: MemoryBlocks.Block?) {
    // The editor is cleared first, so a null block still closes it without touching the draft.
    areaEdit.value = null
    if (block != null) {
        // The draft is written before onBlockChange, so the sheet's own rows read the picked block
        // whatever the callback does.
        setAssistantAreasSheetBlock(draftBlock, block)
        onBlockChange(block)
    }
}

// The sheet's state reads and writes, shared by its rows.
internal fun assistantAreasSheetBlock(state: MutableState<MemoryBlocks.Block>): MemoryBlocks.Block = state.value

internal fun setAssistantAreasSheetBlock(state: MutableState<MemoryBlocks.Block>, block: MemoryBlocks.Block) { state.value = block }

internal fun assistantAreasSheetFlag(state: MutableState<Boolean>): Boolean = state.value
