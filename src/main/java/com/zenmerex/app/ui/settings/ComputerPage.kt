/*
 * Shows the settings page for one machine, looked up by id in the client's live machines map.
 * While the id is missing it shows a loading group, and once the machine is revoked it calls
 * onRemoved and renders nothing. Otherwise it picks one of two layouts: the platform's own
 * sections when this device runs that machine, or a remote header with offline notice and version
 * row. Both layouts share the console section. Three flags decide whether the restart, setup and
 * doctor sheets are open.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.NoticeTone

@Composable fun ComputerPage(
    client: HappierClient,
    platform: SettingsPlatform,
    machineId: String,
    onTerminal: (TerminalLaunch) -> Unit,
    onSubscriptions: () -> Unit,
    onRemoved: () -> Unit = {},
    onPage: (String) -> Unit = {},
) {
    val machines by client.machines.collectAsState()
    // A plain return is not allowed in a composable with a body, so the Group is returned as the
    // Unit result; the page recomposes when machines emits again.
    val info = machines[machineId]
        ?: return Group { Text("Загрузка…") }
    // Keyed on machineId, so onRemoved runs once per machine rather than on each recomposition.
    if (info.revoked) { LaunchedEffect(machineId) { onRemoved() }; return }
    val running = info.id == platform.thisMachineId(machines.values)
    // Remembered per machineId, so it restarts at 0 when the page switches machines. Its value is
    // passed to both loaders, and the node service callback increments it.
    val refresh = remember(machineId) { mutableIntStateOf(0) }
    var showSetup by remember(machineId) { mutableStateOf(false) }
    var showDoctor by remember(machineId) { mutableStateOf(false) }
    var showRestart by remember(machineId) { mutableStateOf(false) }
    val channel = rememberChannel(client, refresh.intValue)
    val modulesState = rememberMachineModules(client, info.id, refresh.intValue, info.active)
    // Stays null while modules are loading or have failed, so the sections below must accept null.
    val modules = modulesState.status as? NodeModules.Status.Ok
    // Общие секции компьютера; extra выводится первой.
    val consoleSection: @Composable (@Composable () -> Unit) -> Unit = { extra ->
        extra()
        ComputerConsole(info, onTerminal, onSubscriptions = onSubscriptions, onOpenSessions = { onPage("sessions") })
        NodeServiceSection(
            client, info, modules, modulesState.refresh,
            { refresh.intValue++ },
            onSetup = { showSetup = true },
            onDoctor = { showDoctor = true },
            onRestart = { showRestart = true },
        )
        ComputerModulesRow(info, modules, { onPage("modules") }, { onPage("stats") })
    }
    if (running && platform.thisComputerHere) {
        platform.ThisComputerNodeSettings(info.id, onPage)
        consoleSection { platform.ThisComputerHostSection(onPage) }
    } else {
        ObjectHeader(
            icon = machineIcon(info),
            hue = if (info.active) Hue.Blue else Hue.Grey,
            title = "${info.host}",
            online = info.active,
            status = summary(info),
        )
        if (!info.active)
            Notice("Агенты, голос и окно команд появятся, когда он будет на связи.",
                secondary = if (info.isWindows) "Перезапустить ZenmeRex" else null, onActionSecondary = {
                    showRestart = true
                },
                title = "Компьютер не в сети", icon = Icons.Outlined.CloudOff, tone = NoticeTone.Warning)
        // If the modules status is not Ok, this falls back to the CLI version reported in the
        // machine info.
        val version = modules?.nodeVersion ?: info.cliVersion
        if (info.active) {
            val node = channel?.nodeWindows
            // A channel version is passed only when nodeNewer(version, it) is true; otherwise null
            // is passed.
            RemoteNodeUpdate(client, info, version, node?.version?.takeIf { NodeModules.nodeNewer(version, it) },
                node?.notes)
        } else
            NodeVersionRow(version, status = "последнее, что известно")
        consoleSection {}
    }
    if (showRestart)
        // Each sheet closes itself by clearing its own flag in the dismiss lambda.
        RestartNodeSheet(client, info) { showRestart = false }
    if (showSetup)
        SetupWizardSheet(client, info) { showSetup = false }
    if (showDoctor)
        MachineDoctorSheet(client, info) { showDoctor = false }
    // Composed after either layout.
    RemoveOfflineComputer(client, info)
}
