/*
 * Renders an install plan as a scrolling list of cards, one per machine. Each card looks up that
 * machine's chosen shell ids in the selected map and keeps the plan's shells whose id is among
 * them. It lists each kept shell with its tile, title and file name. Below them, every card shows
 * the same settings-backup notice, plus a warning naming the host and the plan's runtime when the
 * plan reports that runtime as not found. The view only reads the plan and the selection and
 * changes neither.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.sessions.AgentTile
import com.zenmerex.app.ui.theme.ExtraColors

/**
 * The selection is keyed by machine id, and each value is a set of shell ids. The runtime check
 * belongs to the plan as a whole, so all cards show or hide the warning together.
 */
@Composable
private fun Plan(
    plan: MachineConnectors.InstallPlan,
    machines: List<MachineInfo>,
    selected: Map<String, MutableSet<String>>,
    colors: ExtraColors,
) {
    LazyColumn {
        // --- Компьютеры: только показываем, кто где стоит ---
        items(machines) { info ->
            Card {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Computer, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        AppText(info.host, Modifier.padding(start = 10.dp),
                            style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    }

                    // На этом компьютере будет отмеченное — со своим именем файла.
                    val hereWill = plan.shells.filter { shell ->
                        shell.id in (selected[info.id] ?: emptySet())
                    }
                    // Order follows plan.shells, not the selection: with plan shells a, b, c and a
                    // selection of {c, a}, the card lists a and then c. A machine missing from the
                    // map gets an empty set and lists no shells.
                    hereWill.forEach { shell ->
                        Row(
                            Modifier.padding(top = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The tile's kind is taken from the shell id through AgentKind.of.
                            AgentTile(kind = AgentKind.of(shell.id), size = 36.dp)
                            Column(Modifier.padding(start = 12.dp)) {
                                AppText(shell.title, style = MaterialTheme.typography.titleMedium)
                                AppText(shell.file, style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FontFamily.Monospace)
                            }
                        }
                    }
                    // This notice appears on every card, even when no shell is selected for that
                    // machine.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 12.dp)) {
                        Icon(Icons.Outlined.Backup, null, tint = colors.success, modifier = Modifier.size(20.dp))
                        AppText("Сначала — копия настроек", color = colors.success,
                            style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 8.dp))
                    }
                    // Comparing with false rather than negating means that, if runtimeFound is
                    // nullable, a null value shows no warning. The text differs between cards only
                    // in the host name.
                    if (plan.runtimeFound == false) {
                        AppText(
                            "На ${info.host} нет ${plan.runtime} — сервер запишется, но не запустится, " +
                            "пока его не поставить",
                            color = colors.warning, style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
            }
        }
    }
}
