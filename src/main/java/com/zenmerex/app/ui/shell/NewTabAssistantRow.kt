/*
 * Shows one assistant as a 40 dp avatar row; a tap passes the assistant's session id to
 * onOpenChat, and the subtitle is the host of that session's machine from the observed machines
 * map.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.assistants.AssistantAvatar

/** Assistant row — tapping opens the assistant's session chat. */
@Composable
fun NewTabAssistantRow(onOpenChat: (String) -> Unit, a: Assistants.Assistant, machines: State<Map<String, MachineInfo>>) {
    // The click lambda is remembered on onOpenChat and a, so it is rebuilt only when either
    // changes; an unknown machine id gives a null subtitle.
    PageRow(
        onClick = remember(onOpenChat, a) { { onOpenChat(a.session.id) } },
        title = a.name,
        subtitle = machines.value[a.session.machineId]?.host,
    ) { AssistantAvatar(a.name, a.avatar, 40.dp) }
}
