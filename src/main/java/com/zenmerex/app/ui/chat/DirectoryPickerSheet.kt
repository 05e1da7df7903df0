/*
 * Renders a sheet where the user picks a machine and a folder path, then reports that pair through
 * onConfirmPath. The mode decides whether it acts as a local-target picker or a working-directory
 * picker. That choice changes the title, hides recent paths and the add button in target mode, and
 * can hide the machine picker. All selection lives in remembered Compose state, so switching
 * machine resets the typed path and each confirmation reads the current selectedMachineId. Only
 * two actions reach onConfirmPath: tapping a recent entry or pressing the select button, while
 * onClose is handed to the sheet's dismiss.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.MachineLink
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.TextButton

import kotlin.text.Regex

/* ────────────────────────── Directory picker sheet ────────────────────────── */

/** What the directory picker chooses: a chat's working directory, or a local path on a computer. */
enum class PickerMode { WORKDIR, LOCAL }

@Composable
fun DirectoryPickerSheet(
    mode: PickerMode,
    machines: List<MachineInfo>,
    machineId: String?,
    initialPath: String?,
    onClose: () -> Unit,
    onConfirmPath: (machineId: String, path: String) -> Unit,
    client: HappierClient,
) {
    // Only PickerMode.LOCAL counts as a target; every other mode gets the working-directory
    // behaviour.
    val isTarget = mode == PickerMode.LOCAL
    val title = if (isTarget) "Локальный путь" else "Рабочая директория"
    // remember has no keys here, so machineId and initialPath only seed the state on first
    // composition, and later changes to those parameters while the sheet stays open are not picked
    // up.
    var selectedMachineId by remember { mutableStateOf(machineId) }
    var path by remember { mutableStateOf(initialPath.orEmpty()) }
    var browsing by remember { mutableStateOf(false) }
    var browsePath by remember { mutableStateOf("") }
    var showNewFolder by remember { mutableStateOf(false) }
    var newFolderName by remember { mutableStateOf("") }
    // Null when nothing is selected or the id matches no machine in the list, in which case the
    // offline footer below stays hidden.
    val selectedMachine = machines.firstOrNull { it.id == selectedMachineId }

    AdaptiveSheet(onDismiss = onClose) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(title, modifier = Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge)

            // The machine picker is hidden only for a local target with at most one machine.
            if (!(machines.size <= 1 && isTarget)) {
                Group(
                    footer = selectedMachine?.takeIf { !it.active }?.let { "Компьютер не в сети — чат запустится, когда он подключится" },
                ) {
                    PickerRow(
                        label = "Компьютер",
                        options = machines.map {
                            // For offline machines the subtitle prefers MachineLink.note and falls
                            // back to the generic offline label when that returns null.
                            Option(it.id, it.host, subtitle = if (it.active) "в сети" else (MachineLink.note(it) ?: "не в сети"))
                        },
                        value = selectedMachineId.orEmpty(),
                        onSelect = { id ->
                            machines.firstOrNull { it.id == id }?.let {
                                selectedMachineId = it.id
                                // A path typed for the previous machine may not exist on the new
                                // one, so it is cleared; an id missing from machines leaves both
                                // values untouched.
                                path = ""
                            }
                        },
                    )
                }
            }

            // Recomputed on every recomposition from client.recentPaths(), whose pairs hold the
            // machine id first and the path second. Only the selected machine's paths are kept,
            // duplicates are dropped and at most the first five survive, so a null selection shows
            // no group.
            val recent = if (isTarget) emptyList()
                else client.recentPaths().filter { it.first == selectedMachineId }.map { it.second }.distinct().take(5)
            if (recent.isNotEmpty()) {
                Group(title = "Недавние") {
                    // Show ~ instead of /home/<user>.
                    recent.forEachIndexed { idx, p ->
                        if (idx > 0) RowDivider(true)
                        // Only a leading home segment is rewritten, e.g. "/home/u/src/app" becomes
                        // "~/src/app", while "/srv/home/u" stays unchanged.
                        val shown = p.replace(Regex("^/home/[^/]+"), "~")
                        // Tapping confirms at once with the full original path rather than the
                        // shortened label, bypassing the text field.
                        ItemRow(
                            title = shown,
                            icon = Icons.Outlined.Folder,
                            onClick = { selectedMachineId?.let { onConfirmPath(it, p) } },
                        )
                    }
                }
            }

            Group(title = "Папка") {
                TextField(
                    value = path,
                    onValueChange = { path = it },
                    label = { Text("Путь к папке", style = MaterialTheme.typography.labelSmall) },
                    placeholder = { Text("/путь/к/папке", style = MaterialTheme.typography.bodySmall) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = MaterialTheme.colorScheme.outline,
                        unfocusedIndicatorColor = MaterialTheme.colorScheme.outline,
                    ),
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.End,
            ) {
                // The add button appears only in working-directory mode.
                if (!isTarget) {
                    TextButton(onClick = { showNewFolder = true; newFolderName = "" }) {
                        Text("Добавить")
                    }
                }

                TextButton(onClick = {
                    browsing = true
                    browsePath = path
                }) { Text("Обзор") }

                Spacer(Modifier.width(8.dp))

                Button(
                    onClick = {
                        val id = selectedMachineId
                        if (id != null) {
                            // The path is sent exactly as typed, with no trimming or validation,
                            // so an empty field still confirms for the selected machine.
                            onConfirmPath(id, path)
                        }
                    },
                    enabled = selectedMachineId != null,
                ) { Text("Выбрать") }
            }
        }
    }
}
