/*
 * Builds the directory picker sheet for browsing folders on a remote machine, picking one and
 * creating a new folder there. Every component reads and writes MutableState holders handed in by
 * the caller, so a tap only changes a state such as browsingPath or newFolderMachine and the
 * caller's recomposition shows the result. Navigation moves browsingPath to a parent or child,
 * picking passes a machine id and a path to onPick, and the create button closes the dialog before
 * launching the remote creation on the given coroutine scope.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the directory picker sheet: the path row with its parent button, the error
// line and the list of folders, plus the new-folder title, name field and create button,
// with their handlers.

// Selects a machine and moves the browser to its home directory, or to the root.
private fun selectMachine(
    machines: List<MachineInfo>,
    selectedMachine: MutableState<String?>,
    browsingPath: MutableState<String>,
    id: String,
) {
    selectedMachine.value = id
    // When no machine has this id, or the lookup yields null, the path falls back to "/", but the
    // id is still stored as selected.
    browsingPath.value = machines.firstOrNull { it.id == id }?.homeDir ?: "/"
}

@Composable
private fun ColumnScope.DirectoryPickerContent(
    onPick: (String, String) -> Unit,
    selectedMachine: MutableState<String?>,
    browsingPath: MutableState<String>,
    browserOpen: MutableState<Boolean>,
    browserLoading: MutableState<Boolean>,
    browserError: MutableState<String?>,
    browserEntries: MutableState<List<HappierClient.RemoteEntry>>,
    newFolderPath: MutableState<String?>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, end = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Goes up one level; a null parent leaves the path unchanged, and the button is disabled
        // at the root, where there is nowhere to go.
        IconButton(
            onClick = {
                val parentPath = RemotePath.parent(browsingPath.value)
                if (parentPath != null) browsingPath.value = parentPath
            },
            enabled = !RemotePath.isRoot(browsingPath.value),
        ) {
            Text("↑", style = MaterialTheme.typography.titleMedium)
        }

        // weight(1f) gives the path the free width so the spinner stays at the row's end, and long
        // paths end in an ellipsis; a tap sets browserOpen and seeds newFolderPath with the path
        // being viewed.
        AppText(
            text = browsingPath.value,
            modifier = Modifier
                .weight(1f)
                .clickable {
                    browserOpen.value = true
                    newFolderPath.value = browsingPath.value
                },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )

        // The spinner is shown only while browserLoading is true and takes no space otherwise.
        if (browserLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        }
    }

    // Reading the state once into a local lets the null check smart-cast it for the text below.
    val error = browserError.value
    if (error != null) {
        AppText(
            text = error,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Hidden entries are not listed.
    val entries = browserEntries.value
        .filterNot { it.name.startsWith(".") }

    // The divider appears only when a visible entry remains, so an empty or all-hidden folder
    // shows no separator.
    if (entries.isNotEmpty()) {
        RowDivider()
    }

    // Height is capped at 300dp, so long listings scroll inside the sheet instead of growing it.
    LazyColumn(
        modifier = Modifier.heightIn(max = 300.dp),
    ) {
        // Entries are keyed by path; Compose requires keys to be unique, so two entries with the
        // same path would fail.
        itemsIndexed(
            items = entries,
            key = { _, entry -> entry.path },
        ) { _, entry ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping a name opens that folder by making its path the browsing path.
                AppText(
                    text = entry.name,
                    modifier = Modifier
                        .weight(1f)
                        .clickable { browsingPath.value = entry.path }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                )
                // Picks the entry's path without opening it, paired with selectedMachine; with no
                // machine selected the tap does nothing.
                IconButton(
                    onClick = {
                        val machineId = selectedMachine.value
                        if (machineId != null) onPick(machineId, entry.path)
                    },
                    enabled = true,
                ) {
                    Text("✓")
                }
            }
        }
    }
}

// Hands the selected machine and the current path to the caller, if a machine is selected.
private fun confirmDirectory(
    selectedMachine: MutableState<String?>,
    onPick: (String, String) -> Unit,
    browsingPath: MutableState<String>,
) {
    // Unlike the row buttons, this passes browsingPath, the folder currently being viewed.
    val machineId = selectedMachine.value
    if (machineId != null) {
        onPick(machineId, browsingPath.value)
    }
}

@Composable
private fun newFolderTitle(browsingPath: MutableState<String>) {
    // For "/home/u" the name is "u"; for "/" the part after the last slash is blank, so the title
    // falls back to the whole path.
    val name = browsingPath.value.substringAfterLast('/')
    AppText(
        "Новая папка в ${name.ifBlank { browsingPath.value }}",
    )
}

@Composable
private fun newFolderNameField(newFolderName: MutableState<String>) {
    // The typed text is stored as is; trimming happens only when the folder is created.
    AppTextField(
        value = newFolderName.value,
        onValueChange = {
            newFolderName.value = it
        },
        label = { Text("Имя папки") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun newFolderCreateButton(
    coroutineScope: CoroutineScope,
    daemonClient: HappierClient,
    newFolderName: MutableState<String>,
    browsingPath: MutableState<String>,
    newFolderMachine: MutableState<String?>,
    newFolderDialogOpen: MutableState<Boolean>,
    browserEntries: MutableState<List<HappierClient.RemoteEntry>>,
    browserError: MutableState<String?>,
) {
    TextButton(
        onClick = {
            createDirectory(
                coroutineScope,
                newFolderMachine,
                newFolderName,
                browsingPath,
                newFolderDialogOpen,
                daemonClient,
                browserEntries,
                browserError,
            )
        },
        enabled = newFolderName.value.isNotBlank() &&
            !newFolderName.value.contains('/'),
    ) { Text("Создать") }
}

private fun createDirectory(
    coroutineScope: CoroutineScope,
    newFolderMachine: MutableState<String?>,
    newFolderName: MutableState<String>,
    browsingPath: MutableState<String>,
    newFolderDialogOpen: MutableState<Boolean>,
    daemonClient: HappierClient,
    browserEntries: MutableState<List<HappierClient.RemoteEntry>>,
    browserError: MutableState<String?>,
) {
    val parent = browsingPath.value
    // Trimmed so "  docs " becomes "docs" before RemotePath.join adds it to the current browsing
    // path.
    val name = newFolderName.value.trim()
    val created = RemotePath.join(parent, name)
    val machineId = newFolderMachine.value
    // The dialog is closed before the machine check, so without a newFolderMachine it still closes
    // and nothing is created.
    newFolderDialogOpen.value = false
    if (machineId != null) {
        // The request runs in a coroutine on the caller's scope, and the client receives
        // browsingPath, browserEntries and browserError so the call can update them.
        coroutineScope.launch {
            daemonClient.createDirectory(
                machineId,
                created,
                browsingPath,
                browserEntries,
                browserError,
            )
        }
    }
}
