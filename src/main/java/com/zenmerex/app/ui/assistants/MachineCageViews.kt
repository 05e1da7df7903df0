package com.zenmerex.app.ui.assistants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.assistants.MachineCage
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionItemRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.RowActionProgress
import com.zenmerex.app.ui.settings.isWindows
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Machine cage (sandbox) status for a machine. Renders nothing for non-Windows
 * machines, and nothing while the status is still loading.
 */
@Composable
fun MachineCageGroup(
    client: HappierClient,
    machineId: String,
    hint: Boolean = false,
    onChanged: (MachineCage.State) -> Unit = {},
) {
    val machines by client.machines.collectAsState()
    val m = machines[machineId] ?: return
    if (!m.isWindows) return
    // Keyed on machineId so a different machine starts from null rather than showing the previous
    // machine's status.
    val cageStatus = remember(machineId) { mutableStateOf<MachineCage.Status?>(null) }
    // A coroutine scope tied to this composable so the set-up action and its
    // poll outlive recomposition but are cancelled when it leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on m.active too, so the status is read again when the machine goes online or offline,
    // not just when the id changes.
    LaunchedEffect(machineId, m.active) {
        var lastReported: MachineCage.State? = null
        var cury = MachineCage.status(client, machineId)
        while (true) {
            cageStatus.value = cury
            // The first read sets a baseline and is never reported; onChanged fires only when a
            // later poll sees a different state than the one before it.
            lastReported?.let { if (cury.state != it) onChanged(cury.state) }
            lastReported = cury.state
            // Only Running is polled further; any other state is treated as settled and ends the
            // loop after one report.
            if (cury.state != MachineCage.State.Running) break
            delay(3_000)
            cury = MachineCage.status(client, machineId)
        }
    }
    val cs = cageStatus.value ?: return
    val onSetUp: () -> Unit = {
        scope.launch {
            // onChanged gets only the final state; the states in between reach the view through
            // cageStatus alone.
            onChanged(runCageSetup(client, machineId) { s -> cageStatus.value = s }.state)
        }
    }
    MachineCageView(cs, m.host, hint, onSetUp)
}

@Composable
fun MachineCageRow(client: HappierClient, machineId: String, refresh: Int = 0, onOpen: () -> Unit) {
    val machines by client.machines.collectAsState()
    val m = machines[machineId] ?: return
    if (!m.isWindows) return
    val cageStatus = remember(machineId) { mutableStateOf<MachineCage.Status?>(null) }
    // Bumping refresh forces a fresh read even when the machine and its active flag are unchanged.
    LaunchedEffect(machineId, m.active, refresh) {
        cageStatus.value = MachineCage.status(client, machineId)
    }
    NavRow(
        title = "Песочница на этом компьютере",
        icon = Icons.Outlined.Shield,
        subtitle = cageStatus.value?.let { MachineCage.title(it) } ?: "…",
        hue = Hue.Green,
        onClick = onOpen,
    )
}

/**
 * Enables the cage on the daemon and polls its status every 3 seconds while it
 * is running, reporting each status through [show]. Returns the terminal status.
 */
suspend fun runCageSetup(
    client: HappierClient,
    machineId: String,
    show: (MachineCage.Status) -> Unit,
): MachineCage.Status {
    // Running is shown before enable is awaited, so the row shows progress at once instead of the
    // old state while the call is pending.
    show(MachineCage.Status(MachineCage.State.Running))
    var s = MachineCage.enable(client, machineId)
    show(s)
    while (s.state == MachineCage.State.Running) {
        delay(3_000)
        s = MachineCage.status(client, machineId)
        show(s)
    }
    return s
}

@Composable
fun MachineCageView(
    status: MachineCage.Status,
    host: String,
    hint: Boolean,
    onStart: () -> Unit,
) {
    // Sandboxing isn't supported on this machine: hide the feature entirely.
    if (status.state == MachineCage.State.Unsupported) return
    if (hint) {
        // Banner mode: shown only while setup is still needed.
        if (!status.needsSetup) return
        val action = when (status.state) {
            // No action while setup runs, so a second setup can't be started from the banner.
            MachineCage.State.Running -> null
            MachineCage.State.Failed -> "Повторить"
            else -> "Включить песочницу на этом компьютере"
        }
        val banner = when (status.state) {
            // Warn up front that Windows asks for permission once.
            MachineCage.State.NotSetUp ->
                "Включите песочницу на этом компьютере — без неё ассистент не отвечает группам в «Песочнице (проба)». Windows один раз спросит разрешение на экране компьютера."
            else -> MachineCage.text(status)
        }
        Notice(
            title = banner,
            error = status.state == MachineCage.State.Failed,
            actionTitle = action,
            onAction = onStart,
        )
    } else {
        // Sandbox-setup group. Title names host + state; body carries the
        // explanation. A running setup shows indeterminate progress.
        Group(
            title = "Песочница на этом компьютере",
            subtitle = MachineCage.text(status),
        ) {
            ActionItemRow(
                title = "$host · " + MachineCage.title(status),
                trailing = {
                    if (status.state == MachineCage.State.Running) {
                        RowActionProgress(progress = null)
                    } else {
                        MachineCage.action(status)?.let { label -> RowActionButton(label, onClick = onStart) }
                    }
                },
            )
        }
    }
}
