/*
 * Compose sections of an assistant's settings screen: the context-refresh journal, the sleep hour
 * and nights journal, the browser switch, and the sandbox (cage) status with its sign-in. The
 * remember functions combine the client's state flows with locally remembered values into state
 * objects, and the row composables only render those objects. A change is shown at once as a local
 * value, then saved in a coroutine launched from the composition scope, and a failure is shown as
 * a text line. The cage status is fetched in a LaunchedEffect that runs again when the session's
 * engine, account, activity or turn status changes, or when a counter is bumped for a manual
 * recheck.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.TravelExplore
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
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.accounts.AccountService
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.assistants.AssistantBrowser
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.assistants.AssistantSandbox
import com.zenmerex.app.core.assistants.AssistantSleepTime
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.ContextRefresh
import com.zenmerex.app.core.assistants.NightLog
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.JournalEntry
import com.zenmerex.app.ui.common.JournalRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.settings.signInSupported
import com.zenmerex.app.ui.term.AgentSignInPage

import java.time.LocalTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Журнал обновлений контекста ассистента; пустой не показывается. */
@Composable
fun AssistantRefreshJournal(session: SessionInfo) {
    val log = ContextRefresh.log(session)
    if (log.isEmpty()) return
    Group {
        // Each log item becomes one journal entry, with its title and details both taken from
        // ContextRefresh.
        JournalRow(log.map { JournalEntry(ContextRefresh.title(it), ContextRefresh.details(it)) }, title = "Обновления разговора")
    }
}

/** Секции сна ассистента. */
@Composable
fun AssistantSleepGroups(client: HappierClient, assistant: Assistants.Assistant, online: Boolean) {
    val sessions by client.sessions.collectAsState()
    // Свежая запись сессии, а если её нет — снимок из ассистента.
    val fresh = sessions[assistant.session.id] ?: assistant.session
    // The nights journal uses the fresh session record and all known sessions together.
    val night = NightLog.forAssistant(fresh, sessions.values)
    Group { AssistantSleepTimeRow(client, "Когда спит", asForAll = true) }
    AssistantSleepNowGroup(client, assistant, online)
    Group { JournalRow(night.map { JournalEntry(NightLog.title(it), NightLog.details(it)) }, title = "Как прошли ночи") }
}

/**
 * Час засыпания ассистента. При [asForAll] короткая подпись варианта помечается
 * «как у всех».
 */
@Composable
fun AssistantSleepTimeRow(client: HappierClient, title: String, asForAll: Boolean = false) {
    val settings by client.accountSettings.collectAsState()
    // Выбор, сделанный только что: пикер держится на нём, пока идёт сохранение.
    var chosen by remember { mutableStateOf<LocalTime?>(null) }
    var failed by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A pending choice overrides the stored setting, so the picker does not jump back to the old
    // hour while the save is in flight.
    val current = chosen ?: AssistantSleepTime.start(settings)
    PickerRow(
        title = title,
        value = current,
        icon = Icons.Outlined.Bedtime,
        hue = Hue.Blue,
        options = AssistantSleepTime.CHOICES.map {
            // substringAfter keeps the whole summary when it has no ", ". For example, a summary
            // "abc, def" gives "def", and the next line turns it into "Def".
            var phrase = AssistantSleepTime.summary(it).substringAfter(", ")
            if (phrase.isNotEmpty()) phrase = phrase[0].uppercase() + phrase.substring(1)
            val from = "с ${AssistantSleepTime.hhmm(it)}"
            val line = "$from · ${partOfDay(it)}"
            Option(it, line, phrase, if (asForAll) "как у всех · $from" else from)
        },
    ) { next ->
        if (next == current) return@PickerRow
        chosen = next
        failed = null
        // saveSleepTime reports an error through the first callback, and the second callback hands
        // back the value that replaces chosen.
        scope.launch { saveSleepTime(client, next, { failed = it }) { chosen = it } }
    }
    // Ошибка сохранения.
    failed?.let {
        AppText(
            "Не сохранилось: $it",
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Hours map as 18–23 to evening, 0 to midnight and 1–5 to night; every other hour, 6–17, counts as
 * morning. For example, 22:30 gives "вечером" and 12:00 gives "утром".
 */
private fun partOfDay(time: LocalTime): String = when (time.hour) {
    in 18..23 -> "вечером"
    0 -> "в полночь"
    in 1..5 -> "ночью"
    else -> "утром"
}

/** Браузер ассистента (Claude in Chrome): переключатель и ошибка его сохранения. */
@Composable
fun AssistantBrowserGroup(client: HappierClient, session: SessionInfo) {
    // Nothing is drawn when rememberAssistantBrowser returns null.
    val state = rememberAssistantBrowser(client, session) ?: return
    Group { AssistantBrowserRow(state) }
    state.failed?.let { AppText("Не сохранилось: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

/** Состояние переключателя браузера; null — не Claude или у сессии нет ключа аватара. */
@Composable
fun rememberAssistantBrowser(client: HappierClient, session: SessionInfo): AssistantBrowserState? {
    // Only sessions of AgentKind.Claude get the switch.
    if (session.agent != AgentKind.Claude) return null
    val key = Assistants.avatarKey(session) ?: return null
    val settings by client.accountSettings.collectAsState()
    val machines by client.machines.collectAsState()
    // Выбор до сохранения и ошибка сохранения — свои для каждого ключа аватара.
    var pending by remember(key) { mutableStateOf<Boolean?>(null) }
    var failed by remember(key) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The elvis operator covers the whole chain. If machineId is null, the machine is unknown, or
    // its host is null, session.host is used instead.
    val host = session.machineId?.let { machines[it] }?.host ?: session.host
    val away = if (host.isNullOrBlank()) "на компьютере ассистента" else "на компьютере «$host»"
    // on shows the pending choice if there is one, otherwise the saved setting. pending stays true
    // until the save callback sets it back, and that flag disables the switch.
    return AssistantBrowserState(
        on = pending ?: AssistantBrowser.isOn(settings, key),
        pending = pending != null,
        where = away,
        failed = failed,
        set = { next ->
            pending = next
            failed = null
            scope.launch { saveAssistantBrowser(client, key, next, { failed = it }) { pending = it } }
        },
    )
}

/** Строка-переключатель браузера; состояние считает [rememberAssistantBrowser]. */
@Composable
fun AssistantBrowserRow(browser: AssistantBrowserState) {
    // Disabled while a save is pending, so a second toggle cannot start a parallel save.
    SwitchRow(
        "Браузер (Claude in Chrome)",
        "В личке · нужен Chrome с расширением «Claude» ${browser.where}",
        browser.on, Icons.Outlined.TravelExplore, enabled = !browser.pending, hue = Hue.Green,
    ) { browser.set(it) }
}

/** Клетка ассистента; ничего не показывает, пока статус клетки не известен. */
@Composable
fun AssistantSandboxGroup(client: HappierClient, session: SessionInfo, online: Boolean) {
    val state = rememberAssistantSandbox(client, session, online) ?: return
    // A null status means no check has finished yet. This includes an assistant that is offline
    // from the start.
    if (state.status == null) return
    Group { AssistantSandboxRow(state) }
    AssistantSandboxExtras(client, session, state)
}

/** Состояние клетки ассистента; null — нет ключа аватара или машины. */
@Composable
fun rememberAssistantSandbox(client: HappierClient, session: SessionInfo, online: Boolean): AssistantSandboxState? {
    // Without an avatar key or a non-blank machine id there is no cage state at all.
    val key = Assistants.avatarKey(session) ?: return null
    val machineId = session.machineId?.takeIf { it.isNotBlank() } ?: return null
    var status by remember(key, machineId) { mutableStateOf<AssistantSandbox.Status?>(null) }
    // Starts as checking only when online, because offline no check is made.
    var checking by remember(key, machineId) { mutableStateOf(online) }
    val engine = AssistantMemoryEngine.runningOf(session)
    val account = AssistantEngine.accountOf(session)
    // Keyed only by machine, so recheck bumps this counter, and the change is one of the
    // LaunchedEffect keys, which restarts the status fetch.
    var refresh by remember(machineId) { mutableStateOf(0) }
    // Статус перечитывается при смене движка, аккаунта, хода разговора или по запросу.
    LaunchedEffect(key, machineId, online, engine, session.agent, account, session.active, session.latestTurnStatus, refresh) {
        // When offline, checking becomes false and the last fetched status stays as it was.
        checking = online
        if (!online) return@LaunchedEffect
        status = AssistantSandbox.status(client, machineId, session.id)
        checking = false
    }
    // The sign-in sheet flag is kept per avatar key and handed over as a MutableState rather than
    // a plain value.
    val signInOpen = remember(key) { mutableStateOf(false) }
    return AssistantSandboxState(machineId, status, online, checking, { refresh++ }, signInOpen)
}

@Composable
fun AssistantSandboxRow(state: AssistantSandboxState) {
    // The click runs recheck, so tapping the row fetches the status again.
    NavRow(
        "Клетка", AssistantSandbox.caption(state.status),
        Icons.Outlined.Shield,
        status = when (state.status?.state) {
            "ready" -> "работает"
            "unavailable", "quarantined" -> "не работает"
            else -> null
        },
        hue = Hue.Leaf,
    ) { state.recheck() }
}

/**
 * Строка статуса клетки, клетка машины и вход клетки; при [showWindows] ещё
 * предупреждения клетки и окна ассистента.
 */
@Composable
fun AssistantSandboxExtras(
    client: HappierClient, session: SessionInfo, state: AssistantSandboxState,
    showWindows: Boolean = true,
) {
    val machineId = state.machineId
    // A session with no agent is treated as the Claude agent id.
    val agent = session.agent?.id ?: AgentKind.Claude.id
    val accounts by client.accounts.state.collectAsState()
    val login = accounts.sandboxLogin(agent, state.machineId)
    val subscribed = AccountService.subscriptionOf(agent) != null
    // A login state reaches statusLine only when the agent has a subscription and the account list
    // has loaded; otherwise statusLine gets null.
    val signedIn = if (subscribed && accounts.loaded) login else null
    AssistantSandbox.statusLine(state.status, state.online, signedIn?.let { AssistantSandbox.LoginState.of(it) })?.let { Hint(it) }
    MachineCageGroup(client, machineId) { state.recheck() }
    // The sign-in group appears when the cage is on or a login already exists, and only for agents
    // that have a subscription.
    if (subscribed && (state.on || login != null)) {
        Group(caption = "Вход клетки: его делает сама программа нейросети на компьютере ассистента — тот же аккаунт, те же лимиты. Один вход на компьютер — для всех его ассистентов; ключ входа хранится вне клетки. Выбирать аккаунт в «Моделях» не нужно.") {
            ActionRow(
                if (login != null) "Войти заново" else "Войти",
                subtitle = AssistantSandbox.loginLine(agent, AssistantSandbox.LoginState.of(login)),
                enabled = state.online,
                onClick = { state.signInOpen = true },
            )
        }
    }
    // A finished sign-in runs recheck, and closing the sheet clears the flag kept in the state.
    if (state.signInOpen) SandboxSignInSheet(client, session, machineId, agent, state.recheck) { state.signInOpen = false }
    // Callers that pass false get the status line, the machine cage and the sign-in, but no
    // warnings or windows.
    if (!showWindows) return
    AssistantSandbox.warningsLine(state.status)?.let { Hint(it) }
    // Окна — только когда клетка включена и свой чат в ней.
    if (state.on && state.status?.ownChatCaged == true) AssistantWindowsGroups(client, session)
    if (state.on && state.status?.ownChatCaged == true) AssistantWindowsGroups(client, session, gameWindowsWords(Assistants.nameOf(null, session)))
}

/** Окно входа клетки на компьютере ассистента. */
@Composable
fun SandboxSignInSheet(
    client: HappierClient, session: SessionInfo, machineId: String,
    agentId: String, onSignedIn: () -> Unit = {}, onDismiss: () -> Unit,
) {
    // The display name comes from AgentTools and falls back to the raw agent id. The title line
    // uses AgentKindTitle, which falls back the same way.
    val agentName = AgentTools.all.firstOrNull { it.id == agentId }?.title ?: agentId
    val machines by client.machines.collectAsState()
    // null — компьютер ещё не ответил, умеет ли он вход клетки.
    var installed by remember(machineId) { mutableStateOf<Boolean?>(null) }
    // The MutableState object itself is kept so that sandboxSignIn can write its own note into it.
    val noteState = remember(machineId) { mutableStateOf<String?>(null) }
    var note by noteState
    // Runs once per machine id; the answer decides which of the three branches below is shown.
    LaunchedEffect(machineId) { signInSupported(client, machineId).let { installed = it } }
    AdaptiveSheet(onDismiss) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppText("Вход клетки · ${AgentKindTitle(agentId)}", style = MaterialTheme.typography.titleLarge)
            Hint("Клетка работает на входе, который хранится вне её: $agentName войдёт на компьютере ассистента сам. Это тот же аккаунт и те же лимиты; один вход на компьютер — для всех его ассистентов.")
            when (installed) {
                null -> Hint("Проверяю компьютер…")
                false -> Notice("На компьютере старая версия ZenmeRex — обновите её, чтобы клетка могла войти.")
                true -> {
                    // Remembered with these keys, so the click handler is rebuilt when the
                    // machines map, the session or the callback changes.
                    val onSignIn: () -> Unit = remember(onSignedIn, machines, machineId, client, agentId, session) { {
                        // The caller's callback runs on the main thread after the sign-in
                        // finishes.
                        CoroutineScope(Dispatchers.Default).launch {
                            sandboxSignIn(machineId, mutableStateOf(machines), client, agentId, session, noteState)
                            withContext(Dispatchers.Main) { onSignedIn() }
                        }
                    } }
                    // The profile id comes from machineId alone, so every assistant on one
                    // computer shares this login. The default note is shown until sandboxSignIn
                    // sets its own text.
                    AgentSignInPage(client, machineId, agentId, agentName, modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp), onBack = onDismiss, profileId = ConnectedAccounts.sandboxLoginProfileId(machineId), subtitle = "Клетка вошла в $agentName", note = note ?: "Ассистенты на этом компьютере работают на этом входе.", onSignIn = onSignIn)
                }
            }
        }
    }
}

/**
 * Unknown ids are shown as they are.
 */
private fun AgentKindTitle(agentId: String): String = AgentKind.of(agentId)?.title ?: agentId
