/*
 * Draws one machine's card for choosing where to install: a header with the host, its online state
 * and a machine-wide checkbox, then a body chosen by the load state of that machine's install plan
 * in loaded. The card does not change picks directly. Toggles on the header checkbox and on each
 * shell tile are passed to whereChoice and whereShellChoice, together with the current sets.
 * selected holds the shell ids ticked on this machine and drives both the header tick and each
 * tile's tick.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Checkbox
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.theme.ExtraColors

/** Карточка машины: заголовок со статусом и отметкой, ниже — состояние оболочек на ней. */
@Composable
internal fun WhereCard(
    loaded: Map<String, Part<MachineConnectors.InstallPlan>>,
    info: MachineInfo,
    selected: Set<String>,
    picks: MutableMap<String, Set<String>>,
    available: Set<String>,
    colors: ExtraColors,
) {
    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The tile hue follows info.active: blue when online, grey otherwise. The status dot
            // and label below use the same flag.
            IconTile(Icons.Outlined.Computer, if (info.active) Hue.Blue else Hue.Grey, size = 44.dp)
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                AppText(info.host, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val statusColor = if (info.active) colors.success else MaterialTheme.colorScheme.outline
                    Box(Modifier.size(9.dp).clip(CircleShape).background(statusColor))
                    AppText(
                        if (info.active) "В сети" else "Не в сети",
                        Modifier.padding(start = 6.dp),
                        color = if (info.active) colors.success else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The header tick shows as on whenever at least one shell on this machine is selected,
            // so a partial pick also looks checked. It can only be toggled for an online machine
            // with a non-empty available set, and the new value goes to whereChoice.
            Checkbox(
                selected.isNotEmpty(),
                { whereChoice(picks, info, available, it) },
                enabled = info.active && available.isNotEmpty(),
            )
        }
        // The body is looked up by info.id in loaded, and each of the four cases draws a single
        // element.
        when (val part = loaded[info.id]) {
            // With no entry, an offline machine gets a hint, while an online one shows no body at
            // all.
            null -> if (!info.active) {
                AppText(
                    "Поставить сюда можно, когда компьютер будет в сети",
                    Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Part.Loading -> Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                AppText(
                    "Смотрю оболочки на ${info.host}…", Modifier.padding(start = 10.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            is Part.Failed -> Notice(part.message, error = true, modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
            is Part.Ok -> Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shells are laid out two per row. For example, five shells give rows of 2, 2 and
                // 1.
                for (row in part.value.shells.chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        for (shell in row) {
                            // Each tile takes equal weight in its row and is ticked when its id is
                            // in selected. Toggles go to whereShellChoice with the shell and the
                            // new value.
                            ShellChoice(shell, shell.id in selected, Modifier.weight(1f)) {
                                whereShellChoice(picks, info, selected, shell, it)
                            }
                        }
                        // A lone tile in the last row is paired with an equal-weight spacer, so it
                        // keeps half the width instead of stretching across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
