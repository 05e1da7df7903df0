/*
 * Lets the user choose which agent network, provider, model and account an assistant's session
 * runs on, and requests the switch. AssistantEngineSheet wraps AssistantEngineControls in a sheet
 * and passes it rows that change the live session's effort, plan-first and modes.
 * AssistantEngineControls keeps a pending choice per session id and loads model lists for networks
 * other than the current one. Picks open a confirmation dialog, and requestSwitch hands the choice
 * to SwitchRequests. Switch progress is worked out from the pending request, the last "switch"
 * context refresh and a clock that ticks while the switch runs. NetworkSheet, rememberAgentsFound
 * and AgentChoiceRows probe the assistant's computer for installed networks and offer installs,
 * and a round counter forces a fresh probe after the install sheet closes.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.SwitchAccount
import androidx.compose.material.icons.outlined.SyncAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.accounts.AccountService
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.AssistantSandbox
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.assistants.SwitchRequests
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.Subagents
import com.zenmerex.app.core.model.modelName
import com.zenmerex.app.core.model.pickable
import com.zenmerex.app.core.neural.NodeNeuralApi
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.AssistantMemorySettings
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.EffortGroup
import com.zenmerex.app.ui.chat.modesGroupContent
import com.zenmerex.app.ui.chat.planRowContent
import com.zenmerex.app.ui.chat.planToggleGroupContent
import com.zenmerex.app.ui.common.ActionItemRow
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.NoticeTone
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.neural.ProviderPickerRow
import com.zenmerex.app.ui.neural.rememberNodeNeural
import com.zenmerex.app.ui.sessions.AgentTile
import com.zenmerex.app.ui.settings.AccountChoiceList
import com.zenmerex.app.ui.settings.InstallAgentSheet
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Лист «Модель · <имя>»: на какой нейросети, модели и аккаунте работает ассистент.
 */
@Composable
fun AssistantEngineSheet(
    client: HappierClient,
    a: Assistants.Assistant,
    onDismiss: () -> Unit,
    startPicked: AssistantEngine.Choice? = null,
) {
    // weight(1f, fill = false) lets the column take at most the sheet's remaining height without
    // stretching to fill it, and verticalScroll handles content that is taller than that.
    AdaptiveSheet(onDismiss) {
        Column(
            Modifier
                .weight(1f, fill = false)
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                Modifier.padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AssistantAvatar(a.name, a.avatar, 48.dp)
                Spacer(Modifier.width(12.dp))
                AppText(
                    "Модель · ${a.name}",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            // set launches each settings call in this composable's scope and wraps it in
            // runCatching, so an exception stays inside that coroutine. The trailing Unit makes
            // the lambda return Unit instead of the Job, so it fits Unit-returning callbacks.
            val scope = rememberCoroutineScope()
            val set = { job: suspend () -> Unit -> scope.launch { runCatching { job() } }; Unit }
            // The running session's thinking, plan-first, helpers and modes, as the chat's own sheet offers them.
            AssistantEngineControls(client, a, startPicked) {
                // Reads the session again from the live map so these rows follow the latest effort
                // and mode. If the session is not in the map, it falls back to the assistant's own
                // snapshot.
                val s = client.sessions.collectAsState().value[a.session.id] ?: a.session
                // One plan row lambda serves both branches below; its Boolean is passed through to
                // planRowContent unchanged.
                val planRow: @Composable (Boolean) -> Unit = { d ->
                    planRowContent(Subagents.allowed(s), s.agent, { on -> set { setSubagents(client, s.id, on) } }, null, {}, d)
                }
                Column {
                    // The fourth argument is false only when the effort is exactly "none"; a null
                    // effort counts as not "none".
                    EffortGroup(s.models, s.currentModelId, s.effort, s.effort != "none") { e: String? -> set { setReasoningEffort(client, s, e) } }
                    // A session with no modes gets a plan-first toggle that is on when
                    // permissionMode is "plan". Otherwise the modes group is shown, and a null
                    // mode pick is ignored instead of being sent.
                    if (s.modes.isEmpty()) planToggleGroupContent(s.permissionMode == "plan", { on -> set { setPlanFirst(client, s.id, on) } }, planRow, this)
                    else modesGroupContent(s.modes, planRow, s.currentModeId, { m -> m?.let { set { setAgentMode(client, s.id, m) } } }, this)
                }
            }
        }
    }
}

/**
 * Выбор нейросети, провайдера, модели и аккаунта для сессии ассистента и запуск смены.
 */
@Composable
fun AssistantEngineControls(
    client: HappierClient,
    a: Assistants.Assistant,
    startPicked: AssistantEngine.Choice? = null,
    /** Модели текущей сессии, если вызывающий их уже знает. */
    currentModels: List<ModelInfo>? = null,
    /** Строки, которые показываются в группе, пока выбрана текущая сеть. */
    chatRows: @Composable () -> Unit = {},
) {
    val sessions by client.sessions.collectAsState()
    val machines by client.machines.collectAsState()
    val session = sessions[a.session.id] ?: a.session
    val machineId = session.machineId
    val machineActive = machines[machineId]?.active == true
    val current = AssistantEngine.current(session)
    val accounts by client.accounts.state.collectAsState()
    val currentAccount = AssistantEngine.accountOf(session)

    // Remembered per session id, so opening another assistant's session resets the pending pick.
    // It starts from startPicked, then the running choice, and finally a Claude choice built with
    // null.
    val picked = remember(session.id) {
        mutableStateOf(startPicked ?: current ?: AssistantEngine.Choice(AgentKind.claude.id, null))
    }
    // Без явного выбора: на текущей сети остаётся её аккаунт, на другой берётся умолчание.
    val pickedAccount = picked.value.account
        ?: if (picked.value.agentId == current?.agentId) {
            currentAccount
        } else {
            accounts.defaultOf(picked.value.agentId)
        }
    // Модели других сетей, подгруженные с компьютера, по ключу выбора.
    val fetched = remember(session.id) { mutableStateOf<Map<String, List<ModelInfo>>>(emptyMap()) }
    // SwitchRequests holds pending switches for all sessions in one map; only this session's entry
    // matters here.
    val pending by SwitchRequests.requests.collectAsState()
    val request = pending[session.id]
    val usageState by client.usage.collectAsState()
    // Stored time instead of a clock read on every composition, so progress only moves when this
    // value is ticked (every 15 s during a switch) or set by requestSwitch.
    val nowClock = remember(session.id) { mutableStateOf(System.currentTimeMillis()) }
    // Cache key for fetched models and a key for the effect below: the provider key when a
    // provider is picked, otherwise the agent id.
    val pickedKey = picked.value.provider?.key ?: picked.value.agentId
    // Compares only network and provider key, so a pick that changes just the model or account
    // still counts as running on the picked network and uses the session's own model list.
    val runsOnPicked = picked.value.agentId == current?.agentId &&
        picked.value.provider?.key == current?.provider?.key
    // Модели выбранной сети грузятся, только если она не текущая и компьютер в сети:
    // сначала у провайдера, иначе пробой на компьютере.
    LaunchedEffect(session.id, pickedKey, machineActive) {
        // Skips loading when the picked network is already running, when there is no online
        // computer, or when this key is already cached. An empty list is cached too, so that key
        // is not fetched again while this remembered map lives.
        if (runsOnPicked || machineId == null || !machineActive || fetched.value.containsKey(pickedKey)) {
            return@LaunchedEffect
        }
        val provider = picked.value.provider
        if (provider != null) {
            // A null answer from the provider falls through to probing the agent on the computer.
            val list = NodeNeuralApi.models(client, machineId, provider.key)
            if (list != null) {
                fetched.value = fetched.value + (pickedKey to list)
                return@LaunchedEffect
            }
        }
        // A failed probe becomes an empty list, so the model picker then shows only the provider
        // default.
        val list = runCatching { client.probeModels(machineId, picked.value.agentId, session.path) }
            .getOrDefault(emptyList())
        // runCatching also catches CancellationException, so without this check a probe cancelled
        // by a key change would still write an empty list into the cache.
        ensureActive()
        fetched.value = fetched.value + (pickedKey to list)
    }

    val models = currentModels ?: session.models
    // While a non-current network's models are still loading, the list is empty and only the
    // default option appears.
    val shownModels = if (runsOnPicked) models else fetched.value[pickedKey] ?: emptyList()
    // Fills in the account only for networks with an account choice and no third-party provider.
    // For example, with no provider and an account choice, a null picked account becomes the
    // current one on the same network or the default one on another network.
    val pickedChoice = if (picked.value.provider == null && accounts.hasChoice(picked.value.agentId)) {
        picked.value.copy(account = pickedAccount)
    } else {
        picked.value
    }
    // Compared against both the running choice and the running account, so a pick equal to what
    // already runs offers no switch.
    val isRealSwitch = AssistantEngine.isSwitch(current, pickedChoice, currentAccount)
    val canRestart = machineActive && AssistantMemorySettings.canRestart(session)
    // Takes the first "switch" entry in the log's order as the last switch, for use in the
    // progress calculation.
    val lastSwitch = ContextRefresh.log(session).firstOrNull { it.reason == "switch" }
    val progress = AssistantEngine.progress(request, lastSwitch, session, nowClock.value)
    // Every pick handler and the network and account rows check this flag, so nothing can change
    // while a switch is running.
    val switching = progress == AssistantEngine.Progress.Working

    // Пока смена идёт, раз в 15 секунд обновляем время, чтобы пересчитать прогресс.
    LaunchedEffect(request, switching) {
        while (switching) {
            delay(15_000)
            nowClock.value = System.currentTimeMillis()
        }
    }

    // Each pick handler sets this to open the dialog below; it is reset on confirm or dismiss.
    val confirmSwitch = remember(session.id) { mutableStateOf(false) }

    // The label includes the account title only when the network has a choice of accounts (see
    // accountTitle).
    val pickedName = AssistantEngine.label(
        pickedChoice,
        shownModels,
        pickedChoice.account?.let { accountTitle(accounts, pickedChoice.agentId, it) },
    )
    // Checks are ordered: an offline computer wins, then the session's own restart reason, then a
    // generic busy message. Null means the switch can be sent now.
    val blocker = when {
        !machineActive -> "компьютер ассистента не в сети"
        !canRestart -> AssistantMemorySettings.restartBlocker(session) ?: "ассистент отвечает или ждёт сообщения"
        else -> null
    }
    // Needs a real switch, so picking back the running setting sets the flag but shows no dialog.
    if (confirmSwitch.value && isRealSwitch && !switching) {
        // The confirm button is disabled while a blocker exists. The pick still stays in picked,
        // so the "Сменить сейчас" row can send it later.
        AlertDialog(
            onDismissRequest = { confirmSwitch.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmSwitch.value = false
                        requestSwitch(
                            machineId, client, session, pickedChoice, currentAccount, current,
                            nowClock,
                        )
                    },
                    enabled = blocker == null,
                ) { AppText("Сменить") }
            },
            dismissButton = { TextButton(onClick = { confirmSwitch.value = false }) { AppText("Отмена") } },
            title = { AppText("Нужно перезапустить " + Delegations.accusative(a.name)) },
            text = {
                val note = blocker?.let {
                    "\n\nСейчас нельзя: $it. Выбор останется — нажмите «Сменить сейчас», когда станет можно."
                } ?: ""
                AppText(
                    "${a.name} перейдёт на «$pickedName». Обычно это пара минут. Это тот же чат и тот же ассистент: переписка и папка с памятью остаются.$note"
                )
            },
        )
    }

    // "—" is shown when the session has no resolvable running choice.
    val currentName = current?.let { AssistantEngine.label(it, models) } ?: "—"
    val currentKind = AgentKind.of(current?.agentId)
    val account = current?.let { accountTitle(accounts, it.agentId, currentAccount) }
    // Чтение подписывает карточку на обновления лимитов.
    usageState
    val usage = client.usageFor(session)
    // Joins the account title and the usage words with " · ". For example, account "A" with usage
    // "x 42 %" gives "A · x 42 %". With neither, it is null and the card drops that line.
    val footer = listOfNotNull(account, usageWords(usage))
        .joinToString(" · ").takeIf { it.isNotEmpty() }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        EngineNowCard(currentName, currentKind, footer)

        // Remembered per session id, like the other local sheet flags.
        val openNetwork = remember(session.id) { mutableStateOf(false) }
        if (openNetwork.value) {
            NetworkSheet(
                client, machineId, picked.value.agentId,
                enabled = !switching,
                onDismiss = { openNetwork.value = false },
                onPick = { id ->
                    openNetwork.value = false
                    if (!switching && id != picked.value.agentId) {
                        // A new network starts from a bare choice, which drops the provider, model
                        // and account picked for the previous network. Picking the same network,
                        // or picking during a switch, only closes the sheet.
                        picked.value = AssistantEngine.Choice(id, null)
                        confirmSwitch.value = true
                    }
                },
            )
        }
        Group {
            // Shows the pending network, not the running one; the running one is on the card
            // above.
            NavRow(
                title = "Нейросеть",
                icon = Icons.Outlined.SmartToy,
                value = networkTitle(picked.value.agentId),
                hue = Hue.Violet,
                onClick = { if (!switching) openNetwork.value = true },
            )
            // The null option comes first and stands for the provider's default model; the rest
            // are the pickable entries of the list currently shown.
            PickerRow(
                title = "Модель",
                options = listOf(
                    Option<String?>(null, "По умолчанию у провайдера"),
                ) + shownModels.pickable().map { spec ->
                    Option<String?>(spec.id, shownModels.modelName(spec.id))
                },
                value = picked.value.modelId,
                icon = Icons.Outlined.Memory,
                hue = Hue.Orange,
                onPick = { id ->
                    if (!switching) {
                        // Changing the model keeps the network, provider and account.
                        picked.value = picked.value.copy(modelId = id)
                        confirmSwitch.value = true
                    }
                },
            )
            // These rows act on the running session, so they appear only while the pick matches
            // the running network and provider.
            if (runsOnPicked) chatRows()
        }

        // В песочнице ассистенту доступны провайдеры для клетки, иначе — для чата.
        val accountSettings by client.accountSettings.collectAsState()
        val avatar = Assistants.avatarKey(session)
        // Sandboxed only when the session has an avatar key and the sandbox is on for that key;
        // this decides whether cage or chat providers are offered.
        val sandboxed = avatar != null && AssistantSandbox.isOn(accountSettings, avatar)
        ProviderPickerRow(
            client = client,
            machineId = machineId,
            agentId = picked.value.agentId,
            place = { place -> if (sandboxed) place.cage else place.chat },
            picked = picked.value.provider,
            onPick = { provider ->
                if (!switching && provider?.key != picked.value.provider?.key) {
                    // A new provider clears the model and account, since those were chosen for the
                    // previous provider. Picking the same provider key again is ignored.
                    picked.value = picked.value.copy(modelId = null, account = null, provider = provider)
                    confirmSwitch.value = true
                }
            },
        )

        if (picked.value.agentId == AgentKind.codex.id) {
            Notice(
                "На Codex длинный разговор держит обновление ZenmeRex (раздел «Контекст»), " +
                    "сжатия Claude у него нет. Характер, голос, память и поиск по переписке на " +
                    "нём есть. При выходе из Codex ассистент сам запишет состояние (STATE.md), " +
                    "как и при выходе из Claude."
            )
        }

        // A note attached to the pending request is shown as given.
        request?.note?.let { Notice(it) }

        if (switching) {
            // During a switch, an empty Group takes the place of the action row.
            Group {}
        } else if (isRealSwitch) {
            // Follows the same order as blocker: offline, then the restart reason, then the
            // generic busy text. When nothing blocks, it previews the target name.
            val hint = when {
                !machineActive -> "Компьютер ассистента не в сети"
                blocker != null -> AssistantMemorySettings.restartBlocker(session)?.let { "Пока нельзя: $it" }
                    ?: "Ассистент отвечает или ждёт сообщения — дождитесь конца"
                else -> "После смены будет: $pickedName"
            }
            Group {
                ActionRow("Сменить сейчас", Icons.Outlined.SyncAlt, subtitle = hint, enabled = blocker == null) {
                    requestSwitch(machineId, client, session, pickedChoice, currentAccount, current, nowClock)
                }
            }
        }

        // Refused and Failed carry their own text; Working and any other state add no notice here.
        when (progress) {
            is AssistantEngine.Progress.Refused -> Notice("Не получилось: ${progress.text}.", tone = NoticeTone.Danger)
            AssistantEngine.Progress.Done -> Notice("Готово: ассистент продолжил разговор на новой модели.")
            AssistantEngine.Progress.Postponed -> Notice(
                "Отложено: ассистент был занят дольше получаса, ничего не изменилось. Повторите, когда у него не будет хода.",
                tone = NoticeTone.Warning,
            )
            is AssistantEngine.Progress.Failed -> Notice(
                "Не получилось: ассистент остался на прежней модели${progress.note?.let { " ($it)" } ?: ""}.",
                tone = NoticeTone.Danger,
            )
            else -> Unit
        }

        // Аккаунт меняется только у сетей с подпиской и без стороннего провайдера.
        if (picked.value.provider == null && AccountService.subscriptionOf(picked.value.agentId) != null) {
            // Only composed when the account row exists, so the flag is not kept for networks with
            // a provider or without a subscription.
            val openAccount = remember(session.id) { mutableStateOf(false) }
            Group {
                NavRow(
                    title = "Сменить аккаунт",
                    icon = Icons.Outlined.SwitchAccount,
                    hue = Hue.Grey,
                    onClick = { if (!switching) openAccount.value = true },
                )
            }
            if (openAccount.value) AdaptiveSheet({ openAccount.value = false }) {
                Column(
                    Modifier
                        .weight(1f, fill = false)
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 20.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    AppText(
                        "Сменить аккаунт · ${AgentKind.of(picked.value.agentId)?.let { it.title } ?: picked.value.agentId}",
                        Modifier.padding(horizontal = 4.dp),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // current is the pending account, so the list marks what will be sent, not
                    // what is running.
                    AccountChoiceList(
                        accounts = client.accounts,
                        agentId = picked.value.agentId,
                        current = pickedAccount,
                        client = client,
                        machineId = machineId,
                        enabled = !switching,
                        onPick = { option ->
                            openAccount.value = false
                            if (!switching && option != pickedAccount) {
                                // Only the account changes; picking the already pending account
                                // just closes the sheet.
                                picked.value = picked.value.copy(account = option)
                                confirmSwitch.value = true
                            }
                        },
                    )
                }
            }
        }
    }
}

/** Название аккаунта, если у сети есть выбор аккаунтов. */
private fun accountTitle(
    accounts: ConnectedAccounts.State,
    agentId: String,
    choice: ConnectedAccounts.Choice?,
): String? = when {
    // Returns null for networks with no choice of accounts, even when a choice is given.
    accounts.hasChoice(agentId) -> choice?.let { accounts.titleOf(it) }
    else -> null
}

/**
 * Запускает смену. Если сеть и аккаунт прежние, аккаунт не передаётся.
 */
private fun requestSwitch(
    machineId: String?,
    client: HappierClient,
    session: SessionInfo,
    choice: AssistantEngine.Choice,
    currentAccount: ConnectedAccounts.Choice?,
    current: AssistantEngine.Choice?,
    nowClock: MutableState<Long>,
) {
    // Without a computer, nothing is sent and no state changes.
    if (machineId == null) return
    // If the account and network match what runs, the account is sent as null. For example,
    // changing only the model on the same network sends the new model with no account.
    val send = if (choice.account == currentAccount && choice.agentId == current?.agentId) {
        choice.copy(account = null)
    } else {
        choice
    }
    // The clock is set first so that the start time passed to SwitchRequests and the time used for
    // progress are the same value.
    nowClock.value = System.currentTimeMillis()
    SwitchRequests.start(client, machineId, session.id, send, nowClock.value)
}

/** Карточка текущей сети: модель, сеть и строка с аккаунтом и лимитом. */
@Composable
private fun EngineNowCard(name: String, kind: AgentKind?, footer: String?) {
    // Top padding separates the card from the sheet header or from the caller's content above.
    CardSurface(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AgentTile(kind, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                AppText(
                    "Сейчас работает на",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                AppText(name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                if (footer != null) {
                    AppText(
                        footer,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = quietStyle(),
                    )
                }
            }
        }
    }
}

/** Самый загруженный лимит провайдера словами; null, если данных нет или они устарели. */
private fun usageWords(u: ProviderUsage?): String? {
    // Returns null for missing or outdated usage and for a worst meter without a percentage.
    val meter = u?.takeIf { !it.outdated() }?.worst() ?: return null
    val usedPct = meter.usedPct ?: return null
    val title = meter.title.replaceFirstChar { it.lowercase() }
    // toInt truncates, so 73.9 with title "Weekly" gives "weekly 73 %".
    return "$title ${usedPct.toInt()} %"
}

/** Название сети: из списка инструментов, иначе из вида агента, иначе сам id. */
private fun networkTitle(agentId: String): String =
    AgentTools.all.firstOrNull { it.id == agentId }?.title
        ?: AgentKind.of(agentId)?.title
        ?: agentId

/** Лист выбора нейросети на компьютере ассистента, с установкой недостающих. */
@Composable
fun NetworkSheet(
    client: HappierClient,
    machineId: String?,
    picked: String,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    val machines by client.machines.collectAsState()
    val machine = machineId?.let { machines[it] }
    // Растёт после установки, чтобы заново проверить компьютер.
    val round = remember { mutableStateOf(0) }
    // Both probes take round as a key, so bumping it re-checks installed and runnable networks
    // together.
    val found = rememberAgentsFound(client, machineId, round.value)
    val runnable = AssistantEngine.agentsOn(rememberNodeNeural(client, machineId, round.value))
    val jobs by client.agentInstalls.jobs.collectAsState()
    val installTool = remember { mutableStateOf<AgentTools.Tool?>(null) }
    val tool = installTool.value
    // While a tool is chosen for install, the install sheet replaces the network sheet completely.
    if (tool != null) {
        // Matches an install job by both computer id and tool id, so jobs on other computers are
        // ignored.
        val job = jobs.values.firstOrNull { it.key.machineId == machine?.id && it.key.toolId == tool.id }
        if (machine != null) {
            // Progress is passed only while the job runs, and the result of a finished job stays
            // visible. Closing bumps round, so the network list is probed again.
            InstallAgentSheet(
                client, machine, tool,
                progress = job?.takeIf { it.running }?.progress,
                result = job?.result,
                now = System.currentTimeMillis(),
                onInstall = {
                    client.agentInstalls.start(machine.id, tool, AgentInstall.Intent.Install, found?.get(tool.id))
                },
                onDismiss = {
                    installTool.value = null
                    round.value = round.value + 1
                },
                onRemove = null,
            )
        }
        // Returning here keeps the two sheets from showing at once; if the machine is unknown,
        // nothing is shown until installTool is cleared.
        return
    }
    AdaptiveSheet(onDismiss) {
        Column(
            Modifier
                .weight(1f, fill = false)
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp)
                .verticalScroll(rememberScrollState())
        ) {
            AppText(
                "Нейросеть",
                Modifier.padding(horizontal = 4.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            Group {
                // A network whose kind is not in runnable is blocked with a fixed note, even if it
                // is installed.
                AgentChoiceRows(
                    client, machineId, found, picked, enabled,
                    unfit = { t ->
                        if (AgentKind.of(t.id) in runnable) null
                        else "ZenmeRex на этом компьютере её пока не запускает"
                    },
                    onPick = onPick,
                    onInstall = { installTool.value = it },
                )
            }
        }
    }
}

/** Какие нейросети найдены на компьютере; null, пока проверка не закончилась. */
@Composable
fun rememberAgentsFound(
    client: HappierClient,
    machineId: String?,
    round: Int = 0,
): Map<String, AgentTools.Found>? {
    val machines by client.machines.collectAsState()
    val device = machineId?.let { machines[it] }
    // Reset to null whenever machineId or round changes, so callers show "checking" again until
    // the new probe ends.
    val found = remember(machineId, round) { mutableStateOf<Map<String, AgentTools.Found>?>(null) }
    val active = device?.active
    // active is a key, so a computer coming online starts a probe; while it is offline the value
    // stays null.
    LaunchedEffect(machineId, active, round) {
        if (device == null || !device.active) return@LaunchedEffect
        // A probe taking more than 20 s gives an empty map, which callers read as a finished check
        // with nothing installed.
        found.value = withTimeoutOrNull(20_000) { device.probeAgents(client) } ?: emptyMap()
    }
    return found.value
}

/** Строки выбора нейросети с состоянием на компьютере и кнопкой установки. */
@Composable
fun AgentChoiceRows(
    client: HappierClient,
    machineId: String?,
    found: Map<String, AgentTools.Found>?,
    picked: String,
    enabled: Boolean,
    unfit: (AgentTools.Tool) -> String?,
    onPick: (String) -> Unit,
    /** Если задан, неустановленную сеть предлагается установить. */
    onInstall: ((AgentTools.Tool) -> Unit)? = null,
) {
    val machines by client.machines.collectAsState()
    val device = machineId?.let { machines[it] }
    val installs by client.agentInstalls.jobs.collectAsState()
    // Every known tool gets a row, whether or not the probe found it.
    AgentTools.all.forEach { tool ->
        val situation = found?.get(tool.id)
        val ready = situation?.available == true
        val block = unfit(tool)
        val installing = installs.values.any { it.key.machineId == device?.id && it.key.toolId == tool.id && it.running }
        // Notes are ordered: the caller's block, a running install, a probe in progress, an
        // offline computer, then not installed. Null means the network can be picked.
        val note = when {
            block != null -> block
            installing -> "Устанавливается…"
            found == null && device?.active == true -> "Проверяю компьютер…"
            found == null -> "Компьютер ассистента не в сети"
            !ready -> "Не установлена на компьютере ассистента"
            else -> null
        }
        // The install button appears only after a finished probe finds the tool missing, with no
        // block, no running install, a known computer and an install handler.
        if (found != null && !ready && block == null && !installing && device != null && onInstall != null) {
            ActionItemRow(tool.title, note, null) {
                RowActionButton("Установить", onClick = { onInstall(tool) })
            }
        } else {
            // Selectable only when the caller allows it, nothing blocks it, it is installed and no
            // install is running.
            ChoiceRow(
                title = tool.title,
                subtitle = note,
                selected = tool.id == picked,
                enabled = enabled && block == null && ready && !installing,
                onClick = { onPick(tool.id) },
            )
        }
    }
}
