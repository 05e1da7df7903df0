package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.ui.common.AppText

/** The end of an agent's turn: the files it changed, their lines and its time; a tap opens the chat's folder. */
@Composable
fun TurnSummaryChip(item: ChatItem.TurnSummary, onToggleWorkspace: () -> Unit) {
    val text = listOfNotNull(
        item.files.size.takeIf { it > 0 }?.let { "Файлов: $it · +${item.added} −${item.removed}" },
        item.durationMs?.let { "${it / 1000} с" },
    ).joinToString(" · ").ifEmpty { "Рабочая папка" }
    AssistChip(
        onClick = onToggleWorkspace, label = { AppText(text) }, modifier = Modifier.padding(horizontal = 12.dp),
        leadingIcon = { Icon(Icons.Outlined.FolderOpen, null) },
    )
}
