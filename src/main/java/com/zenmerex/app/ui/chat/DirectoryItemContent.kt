/*
 * Renders row i of a remote directory listing: a folder row navigates by setting pathState, and
 * any other row calls onPick with the machine id and the entry's path.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.RowDivider

@Composable
fun LazyItemScope.DirectoryItemContent(
    i: Int,
    items: List<*>,
    onPick: (String, String) -> Unit,
    pathState: MutableState<String>,
    machineIdState: MutableState<String?>,
) {
    // Unchecked cast: any element that is not a RemoteEntry throws ClassCastException here.
    val entry = items[i] as HappierClient.RemoteEntry
    // The divider goes only between rows, so row 0 has none above it.
    if (i > 0) RowDivider(true)
    if (entry.folder) {
        ItemRow(
            title = entry.name,
            leadingIcon = Icons.Outlined.Folder,
            onClick = remember(entry) { OpenFolderAction(entry, pathState) },
        )
    } else {
        // remember is keyed on onPick as well as entry, so a changed onPick produces a fresh
        // callback.
        ItemRow(
            title = entry.name,
            leadingIcon = Icons.AutoMirrored.Outlined.InsertDriveFile,
            onClick = remember(onPick, entry) { PickFolderAction(machineIdState, onPick, entry) },
        )
    }
}
