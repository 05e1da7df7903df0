package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Close button: clicking passes the shared flag and false to MemoryBlocksPageLambda27; nothing
 * else runs on click.
 */
@Composable
private fun MemoryBlocksPageCloseButton(state: MutableState<Boolean>) {
    TextButton(onClick = { MemoryBlocksPageLambda27(state, false) }) {
        Text("Close")
    }
}

// Reader toggles for one block: which assistants currently read it, out of all assistants with an avatar key.
@Composable
private fun ColumnScope.MemoryBlocksPageSection(
    assistants: List<Assistants.Assistant>,
    block: MemoryBlocks.Block,
    scope: CoroutineScope,
    client: HappierClient,
    busy: MutableState<Boolean>,
    revision: MutableIntState,
    status: MutableState<String>,
) {
    // Only assistants that have an avatar key count, and duplicates collapse in the set. For
    // example, with keys a, b and c where only b reads the block, on is {b}.
    val on = assistants.mapNotNull { Assistants.avatarKey(it.session) }.filter { block.readBy(it) }.toSet()
    // Holds the full key set, {a, b, c} in the same example, so the update below can see every
    // possible reader as well as the current ones.
    val roleKeys = assistants.mapNotNull { Assistants.avatarKey(it.session) }.toSet()
    // Toggles are enabled only while MemoryBlocksPageLambda14(busy) is false. Each toggle runs its
    // update through MemoryBlocksPageAct, which also receives busy, revision and status.
    Readers(
        assistants,
        on,
        !MemoryBlocksPageLambda14(busy),
        { key: String, toOn: Boolean ->
            MemoryBlocksPageAct(scope, busy, revision, status) {
                // The on set here was captured when this section was composed. A toggle therefore
                // works from that snapshot until the section recomposes with fresh data.
                MemoryBlocksPageReaderUpdate(client, block, toOn, on, key, roleKeys)
            }
        },
    )
}

/**
 * The pending area pick is cleared before the editor state is set. Both writes happen in the same
 * call, so the two states are updated together.
 */
private fun MemoryBlocksPageEditArea(
    block: MemoryBlocks.Block,
    area: MemoryBlocks.OwnArea,
    pickForArea: MutableState<Pair<MemoryBlocks.Block, String>?>,
    areaEdit: MutableState<AreaEdit?>,
) {
    setPickForArea(pickForArea, null)
    setAreaEdit(areaEdit, AreaEdit(block, area))
}

/**
 * Same sequence as MemoryBlocksPageEditArea, but the AreaEdit carries a null area instead of an
 * existing one.
 */
private fun MemoryBlocksPageNewArea(
    block: MemoryBlocks.Block,
    pickForArea: MutableState<Pair<MemoryBlocks.Block, String>?>,
    areaEdit: MutableState<AreaEdit?>,
) {
    setPickForArea(pickForArea, null)
    setAreaEdit(areaEdit, AreaEdit(block, null))
}

/**
 * Only the assistant's name is stored in the triple, next to the block and key, not the Assistant
 * object itself.
 */
private fun MemoryBlocksPagePickAssistant(
    block: MemoryBlocks.Block,
    key: String,
    assistant: Assistants.Assistant,
    pickAssistant: MutableState<Triple<MemoryBlocks.Block, String, String>?>,
) {
    setPickAssistant(pickAssistant, Triple(block, key, assistant.name))
}

/**
 * From here down, each helper writes its argument into the given state holder. Any composable that
 * reads that state then recomposes.
 */
private fun setAreasSheetBlock(state: MutableState<MemoryBlocks.Block?>, it: MemoryBlocks.Block) {
    state.value = it
}

private fun AssistantAreasSheetLambda9(state: MutableState<String?>, it: String?) {
    state.value = it
}

private fun setAreasSheetEdit(state: MutableState<AreaEdit?>, it: AreaEdit) {
    state.value = it
}

/**
 * Unlike the nullable setters around it, this one only accepts a non-null Areas value.
 */
private fun setAreaEditorAreas(state: MutableState<MemoryBlocks.Areas?>, a: MemoryBlocks.Areas) { state.value = a }

private fun AreaEditorLambda5(state: MutableState<String?>, it: String?) {
    state.value = it
}

private fun setAreaEditorParts(state: MutableState<List<MemoryBlocks.Part>?>, old: List<MemoryBlocks.Part>) {
    state.value = old
}

private fun AreaEditorLambda11(state: MutableState<String?>, it: String?) {
    state.value = it
}

private fun AreaEditorLambda14(state: MutableState<String?>, it: String?) {
    state.value = it
}

private fun setAreaEditorPreview(state: MutableState<MemoryBlocks.Preview?>, it: MemoryBlocks.Preview?) {
    state.value = it
}

private fun AreaEditorLambda20(state: MutableState<String?>, it: String?) {
    state.value = it
}

/**
 * Wrapping the assignment in run changes nothing; the helper still returns Unit. The same holds
 * for the next two helpers.
 */
private fun AreaEditorLambda23(state: MutableState<Set<String>?>, it: Set<String>?) = run { state.value = it }

private fun AreaEditorLambda26(state: MutableState<String?>, it: String?) = run { state.value = it }

private fun AreaEditorLambda29(state: MutableState<Set<String>?>, it: Set<String>?) = run { state.value = it }

private fun AreaEditorLambda34(state: MutableState<String?>, it: String?) {
    state.value = it
}

/**
 * Passing null resets the shared block list.
 */
private fun setShareSheetBlocks(state: MutableState<List<MemoryBlocks.Block>?>, list: List<MemoryBlocks.Block>?) {
    state.value = list
}

private fun setShareSheetOwnerKey(state: MutableState<String?>, ownerKey: String?) {
    state.value = ownerKey
}

private fun ShareSheetLambda8(state: MutableState<Set<String>?>, txIds: Set<String>?) {
    state.value = txIds
}

private fun ShareSheetLambda11(state: MutableState<List<String>?>, txIds: List<String>?) {
    state.value = txIds
}

private fun setShareSheetTargetKey(state: MutableState<String?>, targetKey: String?) {
    state.value = targetKey
}

/**
 * Reading value inside composition subscribes the caller. A later change to the sessions map then
 * recomposes that caller.
 */
private fun MemoryBlocksPageSessions(sessions: State<Map<String, SessionInfo>>) = sessions.value

/**
 * Same as MemoryBlocksPageSessions, but for the attention-turns JSON object.
 */
private fun MemoryBlocksPageAttentionTurns(attentionTurns: State<JsonObject>) = attentionTurns.value

private fun setReadEditorSelected(readEditorSelected: MutableState<List<MemoryBlocks.Block>?>, selected: List<MemoryBlocks.Block>?) {
    readEditorSelected.value = selected
}

private fun setReadEditorSpeakerKey(readEditorSpeakerKey: MutableState<String?>, speaker: String?) {
    readEditorSpeakerKey.value = speaker
}

/**
 * The value is written through intValue, so the Int is stored without boxing.
 */
private fun setReadEditorDirty(readEditorDirty: MutableIntState, dirty: Int) {
    readEditorDirty.intValue = dirty
}

/**
 * Passing null clears the pending assistant pick.
 */
private fun setPickAssistant(pickAssistant: MutableState<Triple<MemoryBlocks.Block, String, String>?>, pick: Triple<MemoryBlocks.Block, String, String>?) {
    pickAssistant.value = pick
}

/**
 * The run block has no effect beyond the plain assignment.
 */
private fun setAreaEdit(areaEdit: MutableState<AreaEdit?>, edit: AreaEdit?) {
    run { areaEdit.value = edit }
}

/**
 * MemoryBlocksPageEditArea and MemoryBlocksPageNewArea both call this with null before they open
 * the area editor.
 */
private fun setPickForArea(pickForArea: MutableState<Pair<MemoryBlocks.Block, String>?>, pick: Pair<MemoryBlocks.Block, String>?) {
    pickForArea.value = pick
}
