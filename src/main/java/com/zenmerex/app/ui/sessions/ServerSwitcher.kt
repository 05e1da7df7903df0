/*
 * Renders a compact server-and-machine switcher for the sessions screen: one tappable line shows
 * the active server name, a connection-colored dot and a summary of its machines. Tapping it opens
 * either a dropdown menu or a bottom sheet, depending on the window class, and both show the same
 * server rows and action rows. Choosing a server calls Servers.switchTo, and choosing a machine
 * stores a per-server machine filter in AppPrefs. The phone-connect sheet and the rename dialog
 * are driven by local state flags and are composed outside the menu, so they stay open after the
 * menu closes.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.auth.ServerEntry
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.MachineLink
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.windowClass
import com.zenmerex.app.ui.settings.ConnectPhoneSheet
import com.zenmerex.app.ui.settings.rememberSteadyMachines
import com.zenmerex.app.ui.theme.LocalExtraColors

import java.net.URI

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Maps the connection state to a theme color: green-like success when connected, danger on an auth
 * failure, and warning for every other state, including Connecting.
 */
@Composable
fun connColor(conn: ConnState): Color = when (conn) {
    ConnState.Connected -> LocalExtraColors.current.success
    ConnState.AuthFailed -> LocalExtraColors.current.danger
    else -> LocalExtraColors.current.warning
}

/**
 * The server connection is checked before the machine's own flag, so an active machine still reads
 * "нет связи с сервером" while disconnected. An inactive machine shows MachineLink.note when it is
 * non-null, otherwise "не в сети".
 */
fun machineStatus(m: MachineInfo, conn: ConnState): String {
    if (conn != ConnState.Connected) return "нет связи с сервером"
    if (m.active) return "в сети"
    return MachineLink.note(m) ?: "не в сети"
}

/**
 * Compact switcher: server first, machine second (daemons of that
 * server). Connection state rides on the dot color.
 */
@Composable
fun ServerSwitcher(
    client: HappierClient,
    prefs: AppPrefs,
    servers: Servers?,
    modifier: Modifier = Modifier,
    openInitially: Boolean = false,
) {
    // Collecting these flows makes the switcher recompose whenever the connection state, the
    // machine map, the server list, the active id or the prefs version changes.
    val conn by client.connection.collectAsState()
    val machineMap by client.machines.collectAsState()
    // When servers is null, a remembered empty flow is collected instead, so the list is empty and
    // activeId is null.
    val list by (servers?.list ?: remember { MutableStateFlow<List<ServerEntry>>(emptyList()) })
        .collectAsState()
    val activeId by (servers?.activeId ?: remember { MutableStateFlow<String?>(null) })
        .collectAsState()
    val prefsV by prefs.version.collectAsState()
    // A null active id becomes the empty string, and that string is the key used to read and write
    // the machine filter.
    val activeIdKey = activeId ?: ""
    // The filter is re-read only when the prefs version or the active server changes. After a
    // switch, the new server's own filter is read and the old one is not reused.
    val filter = remember(prefsV, activeIdKey) { prefs.machineFilter(activeIdKey) }

    // When no saved entry matches the active id, the name is derived from the client's server URL.
    val activeEntry = list.firstOrNull { it.id == activeId }
    val serverName = activeEntry?.name ?: Accounts.defaultName(client.creds.serverUrl)
    val machines = rememberSteadyMachines(machineMap)
    // The filter value is looked up in the raw machine map. When the filtered machine is absent,
    // this is null and the summary falls through to the single-machine or count case.
    val runningFilter = filter?.let { machineMap[it] }

    // openInitially only seeds the first composition. Later changes to that argument do not reopen
    // the menu.
    var sheet by remember { mutableStateOf(openInitially) }
    var renaming by remember { mutableStateOf<ServerEntry?>(null) }
    var connecting by remember { mutableStateOf(false) }

    // Branch order matters: connection problems override any machine info. Example: three
    // machines, two active, no filter, connected gives "компьютеров: 3, в сети 2". An empty list
    // gives "компьютеров: 0, в сети 0".
    val machineLine = when {
        conn == ConnState.Connecting -> "подключение…"
        conn == ConnState.AuthFailed -> "сервер не принял вход"
        conn != ConnState.Connected -> "нет связи с сервером"
        runningFilter != null -> runningFilter.host + " · " + machineStatus(runningFilter, conn)
        machines.size == 1 -> machines[0].host + " · " + machineStatus(machines[0], conn)
        else -> "компьютеров: " + machines.size + ", в сети " + machines.count { it.active }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Tapping the line opens the dropdown menu or the sheet.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable { sheet = true }
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .semantics {
                    // Screen readers get the server name and the summary line as one description.
                    contentDescription = "Сервер " + serverName + ", " + machineLine
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                Modifier
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(connColor(conn)),
            )
            Spacer(Modifier.width(10.dp))
            // The weighted column lets long names ellipsize while the chevron keeps its space.
            Column(Modifier.weight(1f)) {
                AppText(serverName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                AppText(
                    machineLine,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(Icons.Outlined.ExpandMore, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // The same rows are reused by the dropdown path. Every row selection passes a close
        // callback that resets sheet.
        val actions: @Composable () -> Unit = {
            ServerRows(list, activeIdKey, serverName, client, servers, filter, prefs, machines, activeId, conn) {
                sheet = false
            }
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            ActionRows(servers, activeEntry, { connecting = true }, { renaming = it }) { sheet = false }
        }
        // In dialog-style windows the dropdown is always composed and shown only while expanded.
        // Otherwise the sheet is composed only while sheet is true.
        if (windowClass().sheetsAsDialogs) {
            DropdownMenu(
                expanded = sheet,
                onDismissRequest = { sheet = false },
                modifier = Modifier.widthIn(min = 300.dp),
            ) { actions() }
        } else if (sheet) {
            AdaptiveSheet(onDismiss = { sheet = false }) {
                AppText(
                    "Серверы и компьютеры",
                    Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
                // fill = false lets the sheet shrink to its content, and the scroll handles long
                // machine lists.
                Column(
                    Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 24.dp),
                ) {
                    Group {
                        ServerRows(list, activeIdKey, serverName, client, servers, filter, prefs, machines, activeId, conn) {
                            sheet = false
                        }
                    }
                    Group {
                        ActionRows(servers, activeEntry, { connecting = true }, { renaming = it }) { sheet = false }
                    }
                }
            }
        }
    }

    // Kept outside the menu Box, so closing the menu before setting connecting does not remove the
    // sheet.
    if (connecting) {
        ConnectPhoneSheet(client = client, onDone = { connecting = false })
    }
    if (renaming != null) {
        // The entry is captured once so the dialog's callbacks keep using it even after renaming
        // is cleared.
        val r = renaming!!
        // Keyed on the entry id, so opening the dialog for another server reseeds the field with
        // that server's name.
        var name by remember(r.id) { mutableStateOf(r.name) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = {
                TextButton(onClick = { servers?.rename(r.id, name); renaming = null }) { AppText("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { AppText("Отмена") } },
            title = { AppText("Название сервера") },
            text = {
                AppTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    label = { AppText(Accounts.defaultName(r.url)) },
                )
            },
        )
    }
}

/**
 * Lists every known server. Only the current one expands into an "all machines" row plus one row
 * per machine.
 */
@Composable
private fun ServerRows(
    list: List<ServerEntry>,
    activeIdKey: String,
    serverName: String,
    client: HappierClient,
    servers: Servers?,
    filter: String?,
    prefs: AppPrefs,
    machines: List<MachineInfo>,
    activeId: String?,
    conn: ConnState,
    close: () -> Unit,
) {
    // With no saved servers, a synthetic entry stands for the active one.
    val entries = list.ifEmpty {
        // The synthetic entry uses activeIdKey, which is empty when no id is active, and the
        // client's own URL.
        listOf(ServerEntry(id = activeIdKey, name = serverName, url = client.creds.serverUrl))
    }
    entries.forEach { e ->
        val current = e.id == activeId || list.isEmpty()
        MenuRow(
            icon = Icons.Outlined.Lan,
            title = e.name,
            subtitle = if (current) host(e.url) + " · " + when (conn) {
                ConnState.Connected -> "на связи"
                ConnState.AuthFailed -> "вход отклонён"
                ConnState.Connecting -> "подключение…"
                else -> "нет связи"
            } else host(e.url) + " · переключиться",
            indent = false,
            dotColor = if (current) connColor(conn) else MaterialTheme.colorScheme.outline,
            checked = current,
        ) {
            // Tapping the current server does nothing and leaves the menu open.
            if (!current) {
                servers?.switchTo(e.id)
                close()
            }
        }
        if (current) {
            // Machines are listed under the current server only;
            // "Все компьютеры" clears the machine filter.
            MenuRow(
                icon = Icons.Outlined.Computer,
                title = "Все компьютеры",
                subtitle = "чаты со всех компьютеров сервера",
                indent = true,
                dotColor = null,
                checked = filter == null,
            ) {
                // Storing null for this server clears its filter, so the "Все компьютеры" row
                // becomes the checked one.
                prefs.setMachineFilter(activeIdKey, null)
                close()
            }
            // These rows come from the steady machine list, while the summary line's filter lookup
            // uses the raw map.
            machines.forEach { m ->
                MenuRow(
                    icon = Icons.Outlined.Computer,
                    title = m.host,
                    subtitle = machineStatus(m, conn),
                    indent = true,
                    dotColor = if (conn == ConnState.Connected && m.active) {
                        // The dot is green only when the server is connected and the machine is
                        // active. Otherwise it uses the outline color.
                        LocalExtraColors.current.success
                    } else {
                        MaterialTheme.colorScheme.outline
                    },
                    checked = filter == m.id,
                ) {
                    // Stores the filter under the active server's key, so each server keeps its
                    // own selection.
                    prefs.setMachineFilter(activeIdKey, m.id)
                    close()
                }
            }
        }
    }
}

/**
 * The phone row always appears. Rename and add rows appear only when a Servers instance exists,
 * and rename also needs a matched active entry.
 */
@Composable
private fun ActionRows(
    servers: Servers?,
    activeEntry: ServerEntry?,
    connect: () -> Unit,
    rename: (ServerEntry) -> Unit,
    close: () -> Unit,
) {
    MenuRow(
        icon = Icons.Outlined.QrCode2,
        title = "Подключить телефон",
        subtitle = "войти на телефоне в этот аккаунт по QR-коду",
        indent = false,
        dotColor = null,
        checked = false,
    ) {
        // The menu closes first, then the action flag is set. Both live in the parent, so the
        // sheet or dialog opens after the menu is gone.
        close()
        connect()
    }
    // Without Servers, nothing can be renamed or added, so only the phone row is shown.
    if (servers == null) return
    if (activeEntry != null) {
        MenuRow(
            icon = Icons.Outlined.DriveFileRenameOutline,
            title = "Переименовать «" + activeEntry.name + "»",
            subtitle = null,
            indent = false,
            dotColor = null,
            checked = false,
        ) {
            close()
            rename(activeEntry)
        }
    }
    MenuRow(
        icon = Icons.Outlined.Add,
        title = "Добавить сервер…",
        subtitle = "по QR-коду или ключу восстановления",
        indent = false,
        dotColor = null,
        checked = false,
    ) {
        close()
        // servers is smart-cast to non-null here by the early return above.
        servers.addServer()
    }
}

/**
 * Shows just the host part of a server URL. If the URI fails to parse, or parses with a null host
 * (for example a string with no scheme), the raw string is shown.
 */
private fun host(url: String): String = runCatching { URI(url).host }.getOrNull() ?: url

/**
 * Draws one shared menu row: an icon with an optional status dot, a title and an optional
 * subtitle, and a check mark.
 */
@Composable
private fun MenuRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    indent: Boolean = false,
    dotColor: Color? = null,
    checked: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(start = if (indent) 40.dp else 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box stacks the status dot over the icon's bottom-end corner.
        Box {
            Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            if (dotColor != null) {
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(dotColor),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            AppText(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            // A null subtitle yields a single-line row.
            if (subtitle != null) {
                AppText(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
        }
        // The check mark marks the current server or the selected filter.
        if (checked) {
            Icon(Icons.Outlined.Check, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        }
    }
}
