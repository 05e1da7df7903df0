/*
 * Shows a folder as a row whose tap starts a new chat there, passing its machine id and path to
 * onNewChatIn.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun NewTabFolderRow(onNewChatIn: (String, String) -> Unit, f: NewTabModel.Folder) {
    // Null host or path is dropped before joining, so host "box" and path "/src" give "box ·
    // /src", and both null give an empty subtitle.
    PageRow(
        onClick = remember(onNewChatIn, f) { { onNewChatIn(f.machineId, f.path) } },
        title = f.name,
        subtitle = listOfNotNull(f.host, f.path).joinToString(" · "),
    ) {
        // Pinned folders get a pin icon instead of a folder icon.
        Icon(
            if (f.pinned) Icons.Outlined.PushPin else Icons.Outlined.Folder,
            null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
