/*
 * Shows a sheet for creating or editing one area of a memory block. Form values live in remembered
 * state holders, and an effect reads the block's stored areas to fill them in. The holders, the
 * loaded areas and the callbacks all go to AreaEditorBody, which can read and change them.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet

@Composable
fun AreaEditor(
    client: HappierClient,
    edit: AreaEdit,
    enableFor: String? = null,
    onDone: (MemoryBlocks.Area?, MemoryBlocks.Block?) -> Unit,
) {
    val block = edit.block
    // Stays null until the areas are read, and remains null if reading fails.
    var loaded by remember { mutableStateOf<MemoryBlocks.Areas?>(null) }
    // an existing area's name with its first letter in upper case, otherwise the suggested name
    val nameState = remember {
        mutableStateOf(edit.area?.name?.replaceFirstChar { it.uppercase() } ?: edit.name ?: "")
    }
    var name by nameState
    // Starts from edit.start; a successful load overwrites it with the stored area's parts.
    val partsState = remember { mutableStateOf(edit.start) }
    var parts by partsState
    // Set only when the loaded list holds an area with the edited area's id.
    val areaIdState = remember { mutableStateOf<String?>(null) }
    var areaId by areaIdState
    var partDraft by remember { mutableStateOf("") }
    var conversing by remember { mutableStateOf<String?>(null) }
    var worker by remember { mutableStateOf("") }
    var contextParts by remember { mutableStateOf(emptySet<String>()) }
    var tab by remember { mutableStateOf("about") }
    var marks by remember { mutableStateOf(emptySet<String>()) }
    // Keyed on the machine id, so the list is rebuilt only when the block moves to another
    // machine.
    val assistants = androidx.compose.runtime.remember(block.machineId) {
        assistantsOn(client, block.machineId)
    }
    // the name of the assistant whose avatar lives in the given folder
    val assistantName = androidx.compose.runtime.remember(assistants) {
        { folder: String -> assistants.firstOrNull { Assistants.avatarKey(it.session)?.substringAfterLast('/') == folder }?.name }
    }
    // Kept as holders rather than only delegated values so the body can update the error and busy
    // flags.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val scope = rememberCoroutineScope()

    // reads the block's areas and picks up the edited area's id and parts
    LaunchedEffect(block.machineId, block.id) {
        // Reruns whenever the machine or block id changes; a Connectome.Failed supplies its own
        // message, and any other failure gets ErrorText with a fallback.
        runCatching { MemoryBlocks.areas(client, block.machineId, block.id) }
            .onSuccess { areas ->
                loaded = areas
                areas.areas.find { it.id == edit.area?.id }?.let {
                    areaId = it.id
                    parts = it.parts
                }
            }
            .onFailure { error = (it as? Connectome.Failed)?.message ?: ErrorText.of(it, "компьютер не ответил") }
    }

    // Reads busy when called, so requests to close are ignored while work is running.
    val close = remember(onDone) { { if (!busy) onDone(null, null) } }
    AdaptiveSheet(close, busy) {
        // For an existing area the title follows the name as it is being edited.
        com.zenmerex.app.ui.common.PageBar(
            title = if (edit.area == null) "Новая доска" else name,
            onBack = close,
        )
        AreaEditorBody(scope, client, edit, enableFor, onDone, loaded, nameState, partsState, areaIdState, busyState, errorState, assistantName)
    }
}

/** Ассистенты, чьи сессии идут на машине [machineId]. */
internal fun assistantsOn(client: HappierClient, machineId: String): List<Assistants.Assistant> =
    Connectome.assistantsOf(client).filter { it.session.machineId == machineId }
