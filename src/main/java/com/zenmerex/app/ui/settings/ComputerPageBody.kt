/*
 * Renders the settings page for one computer from a MachineInfo and several caller-owned state
 * holders. The info.active flag decides whether the agents, the voice module rows and most
 * navigation rows appear. Buttons do not act directly: they set the prepare, check or restart
 * flags, or bump a shared counter that reaches MachineAgents as refreshKey. The caller must hold
 * these states and react to them, and the helpers below read and write the same holders.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice

@Composable
private fun computerPageBody(
    ok: NodeModules.Status.Ok?,
    info: MachineInfo,
    client: HappierClient?,
    onOpenTerminal: (TerminalLaunch) -> Unit,
    onChanged: () -> Unit,
    modules: MachineModules,
    keysCount: MutableIntState,
    onOpenModule: (String) -> Unit,
    showPrepare: MutableState<Boolean>,
    showCheck: MutableState<Boolean>,
    showRestart: MutableState<Boolean>,
    rerunAdminGate: @Composable () -> Unit,
) {
    // The banner appears only when the status is Ok and carries a channel error; a null status or
    // a null error shows nothing.
    if (ok?.channelError != null) Notice(
        "Компьютер «${info.host}» не смог получить обновления: ${ok.channelError}",
        true,
    )
    // An inactive machine skips this whole block and later shows only the admin gate and the
    // re-check row.
    if (info.active) {
        // refreshKey comes from keysCount, so a re-check that moves the counter from 0 to 1 hands
        // MachineAgents a new key on the next composition.
        MachineAgents(
            client = client,
            machine = info,
            onOpenTerminal = onOpenTerminal,
            refreshKey = keysCount.intValue,
            onInitNeeded = onChanged,
        )
        Group("Голос и распознавание") {
            MachineModuleRows(modules, info.host, info.platform) { launch ->
                onOpenModule(launch)
            }
        }
        modules.note?.let { Notice(it) }
    }
    // The admin gate composes for every machine, between the module block and the action group.
    rerunAdminGate()
    Group {
        if (info.active) {
            NavRow(
                "Окно команд",
                sub = null,
                icon = Icons.Outlined.Terminal,
                tone = Hue.Grey,
                onClick = { onOpenTerminal(TerminalLaunch.shell(info.id)) },
            )
            NavRow(
                "Подготовить компьютер",
                "Codex, Claude Code и распознавание речи — по шагам",
                Icons.Outlined.Checklist,
                tone = Hue.Blue,
                onClick = { showPrepare.value = true },
            )
            NavRow(
                "Проверить и починить",
                "Место, права, прокси, сертификаты, драйверы — что мешает ZenmeRex",
                Icons.Outlined.MedicalServices,
                tone = Hue.Green,
                onClick = { showCheck.value = true },
            )
        }
        // This is the one row shown for inactive machines too; it only increments the counter that
        // feeds refreshKey.
        ActionRow("Проверить снова", icon = Icons.Outlined.Refresh) {
            keysCount.intValue += 1
        }
        // This row needs both a Windows machine and an active one, so an active non-Windows
        // machine never offers a restart.
        if (info.isWindows && info.active) ActionRow(
            "Перезапустить ZenmeRex",
            icon = Icons.Outlined.RestartAlt,
            destructive = true,
        ) { showRestart.value = true }
    }
}

/** Защита компьютера, на котором открыто приложение. */
@Composable
private fun computerPageSecurityRows(platform: SettingsPlatform, onGateProof: (String) -> Unit) =
    platform.ThisComputerSecurityRows(onGateProof)

/**
 * Returns the counter that the re-check row increments.
 */
private fun computerPageCount(state: MutableIntState): Int = state.intValue

private fun isPreparePanelOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * The NavRow clicks only ever set these flags to true, so closing a panel means calling a setter
 * with false.
 */
private fun setPreparePanelOpen(state: MutableState<Boolean>, isOpen: Boolean) {
    state.value = isOpen
}

private fun isCheckPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setCheckPanelOpen(state: MutableState<Boolean>, isOpen: Boolean) {
    state.value = isOpen
}

private fun isRestartPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setRestartPanelOpen(state: MutableState<Boolean>, isOpen: Boolean) {
    state.value = isOpen
}
