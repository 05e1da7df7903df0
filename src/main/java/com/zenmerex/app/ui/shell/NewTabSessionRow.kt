/*
 * Shows a live session as a row with a code icon; a tap passes the session id to onOpenChat, and
 * the subtitle joins host, folder name and relative activity time.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.sessions.relativeTime

/** Live session row — tapping opens the session's chat. */
@Composable
fun NewTabSessionRow(onOpenChat: (String) -> Unit, s: SessionInfo, machines: State<Map<String, MachineInfo>>) {
    // A null or blank title falls back to "Чат", and the host from the machines map wins over
    // s.host. trimEnd runs before substringAfterLast so a trailing slash yields no empty segment:
    // "/home/u/app/" gives "app". Null parts are dropped before joining with " · ".
    PageRow(
        onClick = remember(onOpenChat, s) { { onOpenChat(s.id) } },
        title = s.title?.takeIf { it.isNotBlank() } ?: "Чат",
        subtitle = listOfNotNull(
            machines.value[s.machineId]?.host ?: s.host,
            s.path?.trimEnd('/')?.substringAfterLast('/'),
            relativeTime(s.lastActivityAt),
        ).joinToString(" · "),
    ) { Icon(Icons.Outlined.Code, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
}
