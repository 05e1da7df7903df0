/*
 * Shows one store server's card for a machine and offers either to open it or to install it. The
 * card starts as the passed preview. Only when there is no preview and a machine is known does a
 * launched effect fetch the card through MachineConnectors.storeServer, storing either the result
 * or an error text. The scrollable middle shows the error notice, a waiting line, or the loaded
 * server's picture, title, publisher, kinds, description, requested permissions, supported shells
 * and source line. A footer below the scroll area picks between onInstalled and onInstall.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.clearFoot
import com.zenmerex.app.ui.sessions.AgentTile
import kotlin.coroutines.cancellation.CancellationException

/*
 * The store card page: it loads the server card, then lays out the bar, the
 * card body, its sections and the install or open button.
 */
@Composable
fun StoreCardPage(
    client: HappierClient,
    machine: MachineInfo?,
    name: String,
    preview: MachineConnectors.StoreServer?,
    modifier: Modifier = Modifier,
    onInstalled: (machineId: String, connectorId: String) -> Unit,
    onInstall: (cardName: String) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on name, so opening another card resets the state to that card's preview instead of
    // keeping the previous server on screen.
    var card by remember(name) { mutableStateOf(preview) }
    // Also keyed on name, so an error from a previous card does not linger on the new one.
    var error by remember(name) { mutableStateOf<String?>(null) }
    val uri = LocalUriHandler.current
    // Reruns when the machine id or the name changes. A preview skips the fetch entirely. A null
    // machine leaves the page waiting with no error shown.
    LaunchedEffect(machine?.id, name) {
        if (preview != null) return@LaunchedEffect
        val h = machine ?: return@LaunchedEffect
        runCatching { MachineConnectors.storeServer(client, h.id, name) }
            .onSuccess { card = it }
            .onFailure {
                // runCatching also catches cancellation, so it is rethrown. Cancellation then ends
                // the coroutine when the keys change or the page leaves, instead of being shown as
                // an error.
                if (it is CancellationException) throw it
                error = ErrorText.of(it, "Карточка не открылась")
            }
    }
    // Copies the delegated state into a local val so the null checks below can smart-cast it,
    // which the delegated var itself does not allow.
    val server = card
    Column(
        modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The bar action opens the website, falling back to the repository. No button appears
        // while both are null, including while the card is still loading.
        PageBar(null, onBack, stat = {
            val site = server?.website ?: server?.repository
            if (site != null) IconButton(onClick = { uri.openUri(site) }, icon = { ExternalIcon() })
        })
        // weight(1f) gives the scroll area the height left after the bar and the footer, so the
        // footer stays at the bottom while the content scrolls.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).align(Alignment.CenterHorizontally)
                .widthIn(max = 720.dp).fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Before the card arrives, a failed fetch shows the error notice. Otherwise the
            // waiting line stays up.
            if (server == null) {
                val e = error
                if (e != null) Notice(e, danger = true, modifier = Modifier.fillMaxWidth().padding(top = 16.dp))
                else Waiting("Открываю карточку…")
            } else {
                Box(Modifier.padding(top = 8.dp)) {
                    ServerPicture(server.icon, server.title, 96.dp)
                }
                AppText(
                    server.title, modifier = Modifier.padding(top = 16.dp), textAlign = TextAlign.Center,
                    weight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium,
                )
                // The confirmed flag is passed as a literal true, not read from the server.
                PublisherLine(server.publisher, "издатель подтверждён", true)
                // Kinds receives whether a repository is set, alongside the local and remote
                // flags.
                FlowRow(
                    Modifier.padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) { Kinds(server.local, server.remote, server.repository != null, true) }
                // A blank description is skipped so no empty padded gap appears.
                if (server.description.isNotBlank()) AppText(
                    server.description, modifier = Modifier.padding(start = 8.dp, top = 14.dp, end = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge,
                )
                GroupHeading("Что просит", Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp))
                CardSurface(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(vertical = 4.dp)) {
                        // An empty asks list still draws the heading and an empty surface.
                        for (ask in server.asks) Ask(ask)
                    }
                }
                CardSurface(Modifier.fillMaxWidth().padding(top = 12.dp)) {
                    Row(
                        Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppText(
                            "Работает с", modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // Each shell string goes through AgentKind.of and is drawn as a 30dp
                            // tile.
                            for (agent in server.shells) AgentTile(
                                AgentKind.of(agent), size = 30.dp,
                            )
                        }
                    }
                }
                // For version 1.2 with an update time, this builds three parts joined by " · ". A
                // blank version or a null updatedAt drops its part, leaving just the registry
                // label at minimum.
                val from = buildList {
                    add("MCP Registry")
                    server.version.takeIf(String::isNotBlank)?.let { add("версия $it") }
                    server.updatedAt?.let { add("обновлён ${isoDay(it)}") }
                }.joinToString(" · ")
                AppText(
                    from, modifier = Modifier.padding(top = 14.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The footer appears only once a card is loaded, so there is no action during the wait or
        // after an error.
        if (server != null) Box(
            Modifier.align(Alignment.CenterHorizontally).widthIn(max = 720.dp)
                .fillMaxWidth().padding(horizontal = 16.dp).clearFoot(12.dp),
        ) {
            // Opening needs both an installed key and a machine. Without a machine, the install
            // button shows even for an installed server.
            if (server.installedKey != null && machine != null) {
                // The click re-reads installedKey through let, so onInstalled only ever receives a
                // non-null key.
                PillButton(
                    "Открыть на ${machine.host}", modifier = Modifier.fillMaxWidth(), size = ButtonSize.Large,
                    onClick = { server.installedKey?.let { onInstalled(machine.id, it) } },
                )
            } else {
                // onInstall gets the server's own name, not the name parameter the page was opened
                // with.
                PillButton(
                    "Установить…", modifier = Modifier.fillMaxWidth(), size = ButtonSize.Large,
                    onClick = { onInstall(server.name) },
                )
            }
        }
    }
}
