/*
 * Renders a folder's chat section: a header with a chat count (or an empty-state label) and a
 * new-chat button, a height-capped scrolling list of session rows, and a toggle that reveals every
 * chat once there are more than CHAT_SECTION_CAP. The expanded flag lives in a MutableState passed
 * in by the caller, so the list and the toggle read and write the same state. A separate helper
 * picks an icon for a file-system entry by testing directory, editable, image and PDF cases in
 * that order.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.sessions.SessionRow

// Chats shown while the folder's chat list is collapsed.
private const val CHAT_SECTION_CAP = 3

/**
 * The collapsed view lists only the first CHAT_SECTION_CAP sessions, while the expanded view lists
 * all of them in the same scrolling box. For runStatus, only whether a session id is present as a
 * key matters; its values are never read.
 */
@Composable
private fun FolderChatsContent(
    sessions: List<SessionInfo>,
    expandState: MutableState<Boolean>,
    onNewInFolder: () -> Unit,
    runStatus: Map<String, *>,
    onChatOpen: (String) -> Unit,
    onChatOpenFull: (SessionInfo) -> Unit,
    onChatMenu: (SessionInfo) -> Unit,
) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all remaining row width, which pushes the new-chat button
            // to the end.
            AppText(
                text = if (sessions.isEmpty()) "Чатов в этой папке нет" else "Чаты · ${sessions.size}",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onNewInFolder) {
                Spacer(Modifier.width(4.dp))
                AppText("Новый чат")
            }
        }
        val expanded by expandState
        // take never fails on short lists: with 5 sessions collapsed, rows 1–3 show; with 2
        // sessions, both show.
        val visible = if (expanded) sessions else sessions.take(CHAT_SECTION_CAP)
        // The 360dp height cap makes a long expanded list scroll inside this box instead of
        // stretching the whole section.
        Column(modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
            // Each row's click lambdas are remembered, keyed on the handler and the session, so a
            // row keeps the same callbacks across recompositions until one of those keys changes.
            visible.forEach { s ->
                SessionRow(
                    s,
                    false,
                    runStatus.containsKey(s.id),
                    true,
                    remember(onChatOpen, s) { { onChatOpen(s.id) } },
                    remember(onChatOpenFull, s) { { onChatOpenFull(s) } },
                    remember(onChatMenu, s) { { onChatMenu(s) } },
                    null,
                )
            }
        }
        // The toggle appears only when some chats are hidden: exactly 3 sessions show no toggle, 4
        // do.
        if (sessions.size > CHAT_SECTION_CAP) {
            // Flipping expandState.value recomposes both this label and the visible list above.
            TextButton(
                onClick = remember(expandState) { { expandState.value = !expandState.value } },
                modifier = Modifier.padding(start = 8.dp),
            ) {
                Icon(
                    imageVector = if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(4.dp))
                AppText(if (expanded) "Свернуть" else "Все чаты · ${sessions.size}")
            }
        }
    }
}

/**
 * Branch order decides overlaps: directories win first, an editable name beats an image kind, and
 * the case-insensitive PDF test gives "A.PDF" the PDF icon unless an earlier branch already
 * matched.
 */
internal fun iconOf(e: HappierClient.FsEntry): ImageVector = when {
    e.isDir -> Icons.Outlined.Folder
    Folders.isEditable(e.name) -> Icons.Outlined.Description
    MediaRefs.kind(e.name) == FileKind.Image -> Icons.Outlined.Image
    e.name.endsWith(".pdf", ignoreCase = true) -> Icons.Outlined.PictureAsPdf
    else -> Icons.AutoMirrored.Outlined.InsertDriveFile
}
