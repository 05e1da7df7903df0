/*
 * Builds small Compose pieces for a directory picker and a create-folder step: a name field with
 * an optional note, confirm and cancel buttons, and one-line setters that write into MutableState
 * holders. None of these pieces owns its state. The caller passes in the picker input, the
 * selection and the visibility flags, so it must keep them alive across recompositions. The
 * buttons only change visibility flags and pass the result to a callback.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.TextButton

// Folder name field; a note is shown when the folder does not exist yet.
@Composable
private fun directoryPathColumn(createFolderAvailable: Boolean, directoryPickerInput: MutableState<String>) {
    Column {
        AppTextField(
            value = directoryPickerName(directoryPickerInput),
            onValueChange = { setDirectoryPickerInput(directoryPickerInput, it) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // The note says a folder that does not exist will be created at launch. It appears only
        // when createFolderAvailable is false, so the note is hidden whenever in-place folder
        // creation is offered.
        if (!createFolderAvailable) {
            AppText(
                "Несуществующая папка будет создана при запуске",
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun createFolderCancelButton(createFolderVisible: MutableState<Boolean>) {
    TextButton(onClick = { setCreateFolderVisible(createFolderVisible, false) }) { Text("Отмена") }
}

@Composable
private fun confirmDirectoryPickerButton(
    onUse: (path: String, name: String) -> Unit,
    showDirectoryPicker: MutableState<Boolean>,
    selectedDirectory: MutableState<String?>,
    directoryPickerInput: MutableState<String>,
) {
    // The picker is hidden before the selection is checked, so it closes even when nothing is
    // selected, and in that case onUse is never called. The typed name is trimmed, so "  docs "
    // reaches onUse as "docs".
    TextButton(onClick = {
        setDirectoryPickerVisible(showDirectoryPicker, false)
        val selected = directoryPickerSelected(selectedDirectory) ?: return@TextButton
        onUse(selected, directoryPickerName(directoryPickerInput).trim())
    }) { Text("Выбрать") }
}

@Composable
private fun directoryPickerCancelButton(showDirectoryPicker: MutableState<Boolean>) {
    TextButton(onClick = { setDirectoryPickerVisible(showDirectoryPicker, false) }) { Text("Отмена") }
}

/**
 * Each setter assigns the new value directly to its state holder, so any composable reading that
 * state recomposes. The internal setters can be called from other files in the module, and the
 * private ones only from this file.
 */
private fun setTalkThinkingText(s: MutableState<String>, v: String) { s.value = v }
private fun setSessionParamsText(s: MutableState<String>, v: String) { s.value = v }
private fun setPendingQueueText(s: MutableState<String>, v: String) { s.value = v }
internal fun setPendingItem(s: MutableState<PendingItem?>, v: PendingItem?) { s.value = v }
internal fun setPendingQueueValue(s: MutableState<String>, v: String) { s.value = v }
private fun setDirectoryPickerText(s: MutableState<String?>, v: String?) { s.value = v }
internal fun setDirectoryPickerValue(s: MutableState<String?>, v: String?) { s.value = v }
private fun setDirectoryEntries(s: MutableState<List<HappierClient.RemoteEntry>>, v: List<HappierClient.RemoteEntry>) { s.value = v }
internal fun setDirectoryPickerPath(s: MutableState<String>, v: String) { s.value = v }
private fun setDirectoryPickerInput(s: MutableState<String>, v: String) { s.value = v }
private fun setDirectoryPickerNote(s: MutableState<String>, v: String) { s.value = v }
private fun directoryPickerName(s: MutableState<String>) = s.value
private fun directoryPickerSelected(s: MutableState<String?>) = s.value
private fun setCreateFolderVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setDirectoryPickerVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }
