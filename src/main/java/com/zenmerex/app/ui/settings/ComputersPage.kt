package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.RowActionButton

@Composable
fun ComputersPage(
    client: HappierClient, prefs: AppPrefs,
    platform: SettingsPlatform,
    onComputer: (String) -> Unit,
    onConnect: (() -> Unit)? = null,
) {
    val machines by client.machines.collectAsState()
    prefs.version.collectAsState().value // recompose when the prefs change
    // Revoked machines are not listed.
    val list = machines.values.filterNot { it.revoked }
    // This app's own machine, as far as this platform can tell.
    val thisMachine = platform.thisMachineId(list)
    // The steady order (see `MachineOrder`).
    val now = System.currentTimeMillis()
    val ordered = MachineOrder.steady(list, thisMachine)
    val hidden = prefs.hiddenMachines
    // A computer other than this one that is offline and was last active a fortnight
    // or more ago leaves the main list for the collapsed "Давно не на связи" section.
    val (online, offline) = ordered.partition {
        // 1_209_600_000 ms is 14 × 86_400_000, a fortnight. An active machine or this one stays in
        // the main list however stale its activeAt is.
        it.active || it.id == thisMachine || now - it.activeAt < 1_209_600_000L
    }
    // Null when there is no channel, so rows then get no version to show.
    val updateVersion = rememberChannel(client)?.nodeWindows?.version
    // The hint replaces the lists only; the connect row below still shows.
    if (list.isEmpty()) {
        Group {
            Hint("Подключаемых компьютеров нет — подключи CLI на своей машине к Happier, и она появится здесь.")
        }
    }
    if (online.isNotEmpty()) {
        Group {
            for (info in online) ComputerRow(info, info.id == thisMachine, updateVersion) { onComputer(info.id) }
        }
    }
    // "Скрыть" takes the row out on THIS device only (prefs).
    val offlineShown = offline.filterNot { it.id in hidden }
    // Starts collapsed and keeps its state across configuration changes.
    val expanded = rememberSaveable { mutableStateOf(false) }
    if (offlineShown.isNotEmpty()) {
        GroupHeading(
            "Давно не на связи · ${offlineShown.size}",
            Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 8.dp),
            action = if (expanded.value) "Свернуть" else "Показать",
            onAction = { expanded.value = !expanded.value },
        )
        if (expanded.value) Group(note = "«Скрыть» убирает компьютер из этого списка на этом устройстве; из аккаунта он не уходит.") {
            for (info in offlineShown) {
                ItemRow(
                    title = info.host,
                    caption = summary(info),
                    icon = machineIcon(info),
                    iconHue = Hue.Grey,
                    iconTint = onlineColor(false),
                    showChevron = true,
                    onClick = { onComputer(info.id) },
                    trailing = {
                        RowActionButton(
                            text = "Скрыть",
                            onClick = { prefs.hiddenMachines = prefs.hiddenMachines + info.id },
                        )
                    },
                )
            }
        }
    }
    // Offline computers hidden on this device.
    val hiddenCount = offline.count { it.id in hidden }
    // Only offline machines are counted, so a hidden id that becomes active again returns to the
    // main list and drops out of this count.
    if (hiddenCount > 0) {
        Group {
            HiddenMachinesRow(hiddenCount, prefs)
        }
    }
    if (onConnect != null) {
        Group {
            ConnectRow(onClick = onConnect)
        }
    }
}
