package com.zenmerex.app.ui.apps

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.theme.ExtraColors

/** A machine's box in the "where" step: ticked, it takes every [available] shell; unticked, none. */
internal fun whereChoice(picks: MutableMap<String, Set<String>>, info: MachineInfo, available: Set<String>, on: Boolean) {
    picks[info.id] = if (on) available else emptySet()
}

/** One shell's tile in the "where" step: adds it to or takes it from the machine's [selected] shells. */
internal fun whereShellChoice(
    picks: MutableMap<String, Set<String>>,
    info: MachineInfo,
    selected: Set<String>,
    shell: MachineConnectors.InstallShell,
    on: Boolean,
) {
    picks[info.id] = if (on) selected + shell.id else selected - shell.id
}

/** "N инструментов" for a connector that works. */
internal fun tools(n: Int): String = "$n ${ruPlural(n, "инструмент", "инструмента", "инструментов")}"

/**
 * One machine's card in the plan step: the shells chosen on it with their files, the backup
 * note, and a warning when the machine lacks the runtime the server needs.
 */
@Composable
internal fun planItemCard(
    plan: MachineConnectors.InstallPlan,
    info: MachineInfo,
    colors: ExtraColors,
    chosen: Map<String, Set<String>>,
) {
    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Computer, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            AppText(info.host, Modifier.padding(start = 10.dp), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // Rows follow the plan's order of shells.
        plan.shells.filter { it.id in chosen[info.id].orEmpty() }.forEach { shell ->
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Terminal, null, Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary)
                Column(Modifier.padding(start = 12.dp)) {
                    AppText(shell.title, style = MaterialTheme.typography.titleMedium)
                    AppText(shell.file, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FontFamily.Monospace)
                }
            }
        }
        Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Backup, null, Modifier.size(20.dp), tint = colors.success)
            AppText("Сначала — копия настроек", Modifier.padding(start = 8.dp), color = colors.success, style = MaterialTheme.typography.bodyMedium)
        }
        if (plan.runtimeFound == false) {
            AppText(
                "На ${info.host} нет ${plan.runtime} — сервер запишется, но не запустится, пока его не поставить",
                Modifier.padding(top = 8.dp), color = colors.warning, style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** A titled fold: closed at first, a tap on the title opens [content]. */
@Composable
internal fun SpoilerDetails(title: String, content: @Composable () -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Row(Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            AppText(title, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
            Icon(if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, if (open) "Свернуть" else "Развернуть")
        }
        AnimatedVisibility(open) { content() }
    }
}

/** A log as plain monospace text. */
@Composable
internal fun LogBlock(text: String) {
    AppText(text, Modifier.fillMaxWidth().padding(vertical = 4.dp), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
}
