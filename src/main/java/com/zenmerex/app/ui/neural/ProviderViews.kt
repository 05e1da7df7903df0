package com.zenmerex.app.ui.neural

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import kotlinx.coroutines.launch

import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.neural.NeuralCatalog
import com.zenmerex.app.core.neural.NeuralPlaces
import com.zenmerex.app.core.neural.NodeNeural
import com.zenmerex.app.core.neural.NodeNeuralApi
import com.zenmerex.app.core.neural.ProviderSelection
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.LaunchConfig
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.settings.AccountPicker
import com.zenmerex.app.ui.settings.ApiKeyField
import com.zenmerex.app.ui.settings.ConnectButton

/** Справочник сервисов-поставщиков моделей компьютера; грузится, только пока
 *  компьютер активен. Смена round заставляет загрузить его заново — так
 *  обновляется список после сохранения ключа из листа. */
@Composable
fun rememberNodeNeural(client: HappierClient, machineId: String?, round: Int = 0): NodeNeural? {
    val machines by client.machines.collectAsState()
    val active = machineId != null && machines[machineId]?.active == true
    // Keyed on machine and round, so either change starts from null and no earlier catalog is
    // shown. Going inactive keeps the last loaded value.
    val state = remember(machineId, round) { mutableStateOf<NodeNeural?>(null) }
    // Restarts when the machine becomes active again, so reconnecting reloads the catalog.
    LaunchedEffect(machineId, active, round) {
        if (machineId != null && active) {
            state.value = NodeNeuralApi.catalog(client, machineId)
        }
    }
    return state.value
}

/**
 * Выбор источника моделей для запуска сессии среди сервисов, заведённых на
 * компьютере. Первый пункт всегда «Свои модели» агента. Без компьютера или
 * без сервисов строка не показывается вовсе: выбирать нечего. Сервис без
 * ключа при выборе открывает лист ввода и сохраняет ключ на компьютер, не
 * отпуская пользователя на другой экран.
 */
@Composable
fun ProviderPickerRow(
    client: HappierClient,
    machineId: String?,
    agentId: String,
    place: (NeuralPlaces) -> Boolean,
    picked: ProviderSelection?,
    /** Clear a pick the loaded catalog no longer offers; only the launch does, others store or run it. */
    clearStale: Boolean = false,
    onPick: (ProviderSelection?) -> Unit,
) {
    var round by remember { mutableStateOf(0) }
    val neural = rememberNodeNeural(client, machineId, round)
    val providers = neural?.providersFor(agentId, place).orEmpty()
    // Once the catalog has loaded, a saved pick it no longer offers is cleared, so the launch
    // falls back to the agent's own models and its account.
    LaunchedEffect(neural, agentId, picked) {
        if (clearStale && neural != null && picked != null && providers.none { it.key == picked.key }) onPick(null)
    }
    // Returns only after the catalog is requested, so loading continues while the row is hidden.
    if (machineId == null || providers.isEmpty()) return
    // Remembered after the early return, so if the row hides, a pending key sheet is dropped.
    var needsKey by remember { mutableStateOf<NodeNeural.NodeProvider?>(null) }
    val options = listOf(Option<String?>(null, "Свои модели " + NeuralCatalog.agentTitle(agentId)))
    val items = options + providers.map { p ->
        Option<String?>(p.key, p.name, if (p.ready) null else "Нужен ключ")
    }
    Group {
        // A saved pick no longer offered by the computer is passed as null, which shows the
        // agent's own models.
        PickerRow("Сервис моделей", items, picked?.key?.takeIf { k -> providers.any { it.key == k } }) { key ->
            val provider = providers.firstOrNull { it.key == key }
            when {
                // The null key is the first option, the agent's own models.
                provider == null -> onPick(null)
                provider.ready -> onPick(ProviderSelection(provider.key))
                else -> needsKey = provider
            }
        }
    }
    // onSaved bumps round, which resets the catalog to null. The row disappears until the reload
    // lists the provider as ready.
    needsKey?.let { provider ->
        ProviderKeySheet(client, machineId, provider,
            onDismiss = { needsKey = null },
            onSaved = {
                needsKey = null; round++
                onPick(ProviderSelection(provider.key))
            })
    }
}

@Composable
fun ProviderKeySheet(
    client: HappierClient,
    machineId: String,
    provider: NodeNeural.NodeProvider,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    var keyText by remember { mutableStateOf("") }
    var why by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Guarded against a stray dismiss while a key is typed or a save is running.
    AdaptiveSheet(onDismiss = onDismiss, guarded = keyText.isNotBlank() || busy) {
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Ключ " + provider.name, Modifier.padding(horizontal = 4.dp),
                style = MaterialTheme.typography.titleLarge)
            ApiKeyField("Ключ", keyText, why, "Вставьте ключ") { keyText = it; why = null }
            AppText("Ключ хранится на компьютере, где работает чат. Работа по ключу " +
                "оплачивается в самом сервисе " + provider.name + ".",
                Modifier.padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            provider.keyUrl?.let { url ->
                Group {
                    // A link that cannot be opened is ignored rather than thrown.
                    NavRow("Где взять ключ", onClick = { runCatching { uriHandler.openUri(url) } })
                }
            }
            ConnectButton(busy = busy, enabled = keyText.isNotBlank()) {
                busy = true
                // busy stays true until setKey returns. The typed key is kept so a refused one can
                // be corrected.
                scope.launch {
                    // A thrown error and a false reply are both treated as refusal.
                    val ok = runCatching { NodeNeuralApi.setKey(client, machineId, provider.key, keyText) }
                        .getOrDefault(false)
                    busy = false
                    if (ok) onSaved()
                    else why = "Компьютер не принял ключ — проверьте его и связь с компьютером"
                }
            }
        }
    }
}

/**
 * Блок выбора источника для запуска сессии — нейросеть и аккаунт вместе:
 * сначала сервис моделей, и только если выбраны свои модели агента, ниже
 * аккаунт.
 */
@Composable
fun LaunchSourceControls(
    client: HappierClient,
    controller: ChatController,
    launch: LaunchConfig,
    accounts: ConnectedAccounts.State,
) {
    ProviderPickerRow(
        client = client,
        machineId = launch.machineId,
        agentId = launch.agent.id,
        place = { it.chat },
        picked = launch.provider,
        clearStale = true,
    ) { selection -> controller.setLaunchProvider(selection) }
    // An account applies only to the agent's own models. With no account chosen, the agent's
    // default is shown.
    if (launch.provider == null) {
        AccountPicker(client.accounts, launch.agent.id,
            launch.account ?: accounts.defaultOf(launch.agent.id),
            client, launch.machineId) { account ->
            controller.setLaunch { it.copy(account = account) }
        }
    }
}
