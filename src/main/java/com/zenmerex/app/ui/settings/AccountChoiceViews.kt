/*
 * Builds one agent's account choices and shows them either inline as a radio list or behind a row
 * that opens the list in a sheet. Both views use the same remembered builder. The builder reads
 * the accounts store's state and usage flows and probes the machine's own login once per machine
 * and agent. It rebuilds the items whenever any of these or the current choice changes. A picked
 * item's choice goes to onPick, and AccountPicker simply forwards to the row.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.accounts.AccountChoices
import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.RowDivider

/** The agent's choices ([AccountChoices.items]) with the computer's own login probed ([NativeLogins]). */
@Composable
private fun rememberAccountChoices(
    accounts: AccountsStore, agentId: String, current: ConnectedAccounts.Choice?, client: HappierClient, machineId: String?,
): List<AccountChoices.Item> {
    // Collecting both flows recomposes the caller whenever the accounts or their usage change, and
    // the new values feed the remember keys below.
    val state by accounts.state.collectAsState()
    val usage by accounts.usage.collectAsState()
    // Keyed on machine and agent, so changing either resets the login to null until a new probe
    // finishes.
    val login = remember(machineId, agentId) { mutableStateOf<AccountChoices.NativeLogin?>(null) }
    // The probe runs once per machine and agent pair. Without a machine the login stays null, and
    // the list is built without it.
    LaunchedEffect(machineId, agentId) { if (machineId != null) login.value = NativeLogins.of(client, machineId, agentId) }
    return remember(state, usage, login.value, current) { AccountChoices.items(state, agentId, usage, login.value, current = current) }
}

/** The agent's accounts as a pick list: the chosen one marked, a problem or the usage under each. */
@Composable
fun AccountChoiceList(
    accounts: AccountsStore,
    agentId: String,
    current: ConnectedAccounts.Choice?,
    client: HappierClient,
    machineId: String?,
    enabled: Boolean = true,
    onPick: (ConnectedAccounts.Choice) -> Unit,
) {
    val items = rememberAccountChoices(accounts, agentId, current, client, machineId)
    Group {
        // Dividers go only between rows, so N items get N−1 dividers.
        items.forEachIndexed { i, item ->
            if (i > 0) RowDivider(true)
            // A problem's words replace the usage line and turn the icon red. The radio mark
            // follows equality with current, so if current matches no item, every row is
            // unchecked. enabled=false blocks picks.
            ItemRow(
                title = item.title,
                subtitle = item.problem?.words ?: item.line,
                icon = if (item.choice == current) Icons.Outlined.RadioButtonChecked else Icons.Outlined.RadioButtonUnchecked,
                iconHue = if (item.problem != null) Hue.Red else Hue.Accent,
                modifier = Modifier.clickable(enabled = enabled) { onPick(item.choice) },
            )
        }
    }
}

/** A row with the chosen account; a tap opens [AccountChoiceList] in a sheet. */
@Composable
fun AccountChoiceRow(
    accounts: AccountsStore,
    agentId: String,
    current: ConnectedAccounts.Choice?,
    client: HappierClient,
    machineId: String?,
    onPick: (ConnectedAccounts.Choice) -> Unit,
) {
    val items = rememberAccountChoices(accounts, agentId, current, client, machineId)
    val open = remember { mutableStateOf(false) }
    // Shows the current choice, or the first item when current matches none. With no items, the
    // title and value are null.
    val shown = items.firstOrNull { it.choice == current } ?: items.firstOrNull()
    NavRow("Аккаунт", shown?.title, Icons.Outlined.AccountCircle, value = shown?.problem?.words, onClick = { open.value = true })
    // The sheet's list composes its own builder, so the login probe runs again each time the sheet
    // opens.
    if (open.value) AdaptiveSheet(onDismiss = { open.value = false }) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppText("Аккаунт", style = MaterialTheme.typography.titleLarge)
            // Closes the sheet first, then hands the choice to onPick.
            AccountChoiceList(accounts, agentId, current, client, machineId) { open.value = false; onPick(it) }
        }
    }
}

/** The chat's account picker: the same row as [AccountChoiceRow]. */
@Composable
fun AccountPicker(
    accounts: AccountsStore,
    agentId: String,
    current: ConnectedAccounts.Choice?,
    client: HappierClient,
    machineId: String?,
    onPick: (ConnectedAccounts.Choice) -> Unit,
) = AccountChoiceRow(accounts, agentId, current, client, machineId, onPick)
