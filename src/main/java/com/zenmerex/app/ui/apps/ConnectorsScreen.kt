/*
 * Routes the connectors screen between four places held in one remembered `place` value: the
 * server list, a server's page, a store card and an install flow. Card and Install return their
 * own page early, Server returns its page once the listing holds that server, and anything else
 * falls through to the list with machine chips and the computer/store tabs. ConnectorsState is
 * shared by the list and the server page, with listings keyed by machine id and in-flight work
 * keyed by "machineId/serverKey". Picking a machine triggers a fresh read of its listing.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.settings.rememberSteadyMachines
import kotlinx.coroutines.launch

/** Where the connectors screen is: its list, a server's page, a store card or an install. */
private sealed interface ConnectorsPlace {
    data object List : ConnectorsPlace
    /**
     * key is matched against MachineConnectors.Server.key in the shown machine's loaded listing.
     */
    data class Server(val key: String) : ConnectorsPlace
    data class Card(val name: String) : ConnectorsPlace
    data class Install(val name: String) : ConnectorsPlace
}

/**
 * «Коннекторы»: the MCP servers wired on a computer (per machine, with their state) and the
 * store of servers to install. A server opens its page; a store card opens the install flow.
 */
@Composable
fun ConnectorsScreen(client: HappierClient, modifier: Modifier = Modifier, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val machines = rememberSteadyMachines(client.machines.collectAsState().value)
    // Stays null until a chip is tapped, so the screen starts on the first active machine.
    var machineId by remember { mutableStateOf<String?>(null) }
    // An id that no longer matches any machine falls back to the first active one. With no active
    // machine, machine is null and the servers tab shows its empty state.
    val machine = machines.firstOrNull { it.id == machineId } ?: machines.firstOrNull { it.active }
    // Both states are remembered per client, so a new client starts with fresh listings and store
    // data; they launch work in this composition's scope.
    val state = remember(client) { ConnectorsState(client, null, scope) }
    val store = remember(client) { StoreState(client, scope, null) }
    var place by remember { mutableStateOf<ConnectorsPlace>(ConnectorsPlace.List) }
    var storeTab by remember { mutableStateOf(false) }
    // Keyed by the machine id, so a read runs on first show and on each switch of machine, but not
    // on other recompositions; a null machine reads nothing.
    LaunchedEffect(machine?.id) { machine?.let(state::read) }

    // Card and Install return early, so the list below is never drawn under them.
    when (val p = place) {
        is ConnectorsPlace.Card -> return StoreCardPage(
            client, machine, p.name, null, modifier,
            onInstalled = { _, key -> machine?.let(state::read); place = ConnectorsPlace.Server(key) },
            onInstall = { place = ConnectorsPlace.Install(it) },
            onBack = { place = ConnectorsPlace.List },
        )
        is ConnectorsPlace.Install -> return InstallFlow(
            client, p.name, p.name, machine, null, modifier,
            onDone = { _, _ -> machine?.let(state::read); storeTab = false; place = ConnectorsPlace.List },
            onClose = { place = ConnectorsPlace.Card(p.name) },
        )
        is ConnectorsPlace.Server -> {
            // Anything but a loaded listing, including a read still in progress, leaves listing
            // null here.
            val listing = (machine?.let { state.listings[it.id] } as? Loaded.Ok)?.listing
            val server = listing?.servers?.firstOrNull { it.key == p.key }
            // The page needs all three; while the listing is still loading none of these returns,
            // so the list is drawn until the read completes and the next composition opens the
            // page.
            if (machine != null && listing != null && server != null) {
                return ConnectorServerPage(client, state, machine, listing, server, modifier) { place = ConnectorsPlace.List }
            }
            // Only a missing machine or a failed read resets place; a listing still loading keeps
            // Server so the page can open once it arrives.
            if (machine == null || state.listings[machine.id] is Loaded.Failed) place = ConnectorsPlace.List
        }
        ConnectorsPlace.List -> {}
    }

    Column(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        PageBar("Коннекторы", onBack, actions = {
            IconButton(onClick = { storeTab = true }, icon = ConnectorsScreenSingletons.addServerIcon)
        })
        // weight(1f) gives the scrolling body whatever height is left under the bar.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // The computer whose servers are shown.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Offline machines get a disabled chip; the selected chip follows machine, which
                // may be the fallback rather than machineId.
                machines.forEach { m ->
                    AppChip(m.id == machine?.id, { machineId = m.id }, { AppText(m.host) }, enabled = m.active)
                }
            }
            // The two chips share storeTab, so exactly one of them reads as selected.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AppChip(!storeTab, { storeTab = false }, { AppText("На компьютере") })
                AppChip(storeTab, { storeTab = true }, { AppText("Магазин") })
            }
            if (storeTab) {
                StoreTab(machine, store) { place = ConnectorsPlace.Card(it) }
            } else {
                ServersTab(state, machine) { place = ConnectorsPlace.Server(it) }
            }
        }
    }
}

/** The servers wired on [machine], each with its state. */
@Composable
private fun ServersTab(state: ConnectorsState, machine: MachineInfo?, onServer: (String) -> Unit) {
    if (machine == null) {
        EmptyState(Icons.Outlined.CloudOff, "Нет компьютера в сети", "Коннекторы живут на компьютере — включите его.", Modifier.padding(top = 16.dp))
        return
    }
    state.error?.let { Notice(it, error = true, modifier = Modifier.padding(top = 12.dp)) }
    // A machine with no entry yet is shown the same as one being read.
    when (val l = state.listings[machine.id]) {
        null, Loaded.Loading -> AppText("Читаю серверы на ${machine.host}…", Modifier.padding(top = 16.dp))
        is Loaded.Failed -> Notice(
            if (l.oldNode) "ZenmeRex на компьютере старый — обновите его, чтобы видеть коннекторы" else l.message,
            error = true, modifier = Modifier.padding(top = 12.dp),
        )
        is Loaded.Ok -> {
            // Warnings are drawn as non-error notices above the servers, even when the list is
            // empty.
            l.listing.warnings.forEach { Notice(it, modifier = Modifier.padding(top = 12.dp)) }
            if (l.listing.servers.isEmpty()) {
                EmptyState(Icons.Outlined.Hub, "Серверов пока нет", "Найдите нужный в магазине.", Modifier.padding(top = 16.dp))
            } else Group(modifier = Modifier.padding(top = 12.dp)) {
                l.listing.servers.forEach { s -> NavRow(s.name, statusLine(s), onClick = { onServer(s.key) }) }
            }
        }
    }
}

/** A server's state in a few words. */
private fun statusLine(s: MachineConnectors.Server): String = when (s.status?.state) {
    null -> "не проверен"
    MachineConnectors.Status.State.Works -> "работает" + (s.status.tools?.let { " · ${tools(it)}" } ?: "")
    MachineConnectors.Status.State.Login -> "нужен вход"
    MachineConnectors.Status.State.Error -> "не запустился" + (s.status.why?.let { ": $it" } ?: "")
}

/**
 * One server on a computer: its state and a check, the shells it is wired into (add to another),
 * sign-in with the address pasted from the sign-in page, and removal from the computer.
 */
@Composable
fun ConnectorServerPage(
    client: HappierClient,
    state: ConnectorsState,
    machine: MachineInfo,
    listing: MachineConnectors.Listing,
    server: MachineConnectors.Server,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    // Key for this server's in-flight work, e.g. machine "m1" and server "fs" give "m1/fs"; it is
    // passed to every state.change here and looked up in state.checking.
    val busy = "${machine.id}/${server.key}"
    // Keyed by server.key, so opening another server starts with no login address and an empty
    // paste field.
    val loginAt = remember(server.key) { mutableStateOf<String?>(null) }
    val pasted = remember(server.key) { mutableStateOf("") }
    var confirmRemove by remember { mutableStateOf(false) }
    // While this key is being checked or changed, the check, add, login and remove actions are
    // disabled.
    val working = state.checking[busy] == true
    Column(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        PageBar(server.name, onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            state.error?.let { Notice(it, error = true, modifier = Modifier.padding(top = 12.dp)) }
            Group("Состояние", modifier = Modifier.padding(top = 12.dp)) {
                ItemRow(statusLine(server), server.launch)
                ActionRow("Проверить сейчас", enabled = !working) { state.check(machine.id, server.key) }
            }
            Group("Оболочки", modifier = Modifier.padding(top = 12.dp)) {
                // Shells that are not available are hidden; a shell this server is already in
                // shows a label instead of the add button.
                listing.shells.filter { it.available }.forEach { shell ->
                    val wired = server.inShell(shell.id)
                    ItemRow(shell.title, shell.file, trailing = {
                        if (wired) AppText("подключён") else TextButton(
                            onClick = { state.change(machine, busy) { addShell(client, machine, server, shell) } },
                            enabled = !working,
                        ) { AppText("Добавить") }
                    })
                }
            }
            // The sign-in group appears when the status asks for login, and also whenever loginAt
            // holds a value, so the paste field is not hidden by a status change.
            if (server.status?.state == MachineConnectors.Status.State.Login || loginAt.value != null) {
                Group("Вход", modifier = Modifier.padding(top = 12.dp)) {
                    ActionRow("Открыть страницу входа", enabled = !working) {
                        scope.launch {
                            // Any failure from startLogin goes to state.error, with fixed text
                            // when the exception carries no message.
                            runCatching { startLogin(client, machine, server, loginAt, uri) }
                                .onFailure { state.error = it.message ?: "Вход не начался" }
                        }
                    }
                    if (loginAt.value != null) {
                        AppTextField(pasted.value, { pasted.value = it }, Modifier.fillMaxWidth().padding(12.dp),
                            singleLine = true, placeholder = { AppText("Адрес или код со страницы") })
                        // Finishing needs a non-blank paste and no work in flight for this server.
                        PillButton("Готово", {
                            state.change(machine, busy) { finishLogin(client, machine, server, pasted, loginAt) }
                        }, Modifier.padding(12.dp), enabled = pasted.value.isNotBlank() && !working)
                    }
                }
            }
            Group(modifier = Modifier.padding(top = 12.dp, bottom = 24.dp)) {
                ActionRow("Удалить с компьютера", destructive = true, enabled = !working) { confirmRemove = true }
            }
        }
    }
    // Confirming closes the dialog, hands the removal to state.change and calls onBack right after
    // change returns, without waiting for the removal to complete.
    if (confirmRemove) AlertDialog(
        onDismissRequest = { confirmRemove = false },
        confirmButton = {
            TextButton(onClick = {
                confirmRemove = false
                state.change(machine, busy) { removeServer(client, machine, server) }
                onBack()
            }, content = ConnectorServerPageSingletons.deleteButtonText)
        },
        dismissButton = { TextButton(onClick = { confirmRemove = false }, content = ConnectorServerPageSingletons.cancelButtonText) },
        title = { AppText("Удалить «${server.name}» с ${machine.host}?") },
        danger = true,
    )
}
