/*
 * Shows the sheets for starting a game and for choosing the model an assistant plays with, and
 * keeps that choice in the account settings. NewGameSheet hands table games to NewTableBody. For
 * other games it lets the user pick an opponent from the client's sessions, or a friend, and a
 * colour, then calls onStart. Its engine row opens GameModelSheet. That sheet asks the assistant's
 * computer which agents can play, loads model lists for each agent or provider, and saves every
 * change through updateAccountSettings in the background. saveGameModel also writes through
 * updateAccountSettings, and engineLabel reads the same GameSettings, so all of these work on one
 * shared settings value.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.accounts.AccountService
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameEngine
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.modelName
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.neural.NeuralCatalog
import com.zenmerex.app.core.neural.NodeNeuralApi
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AgentChoiceRows
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.assistants.rememberAgentsFound
import com.zenmerex.app.ui.chat.SessionParamsSheet
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PictureChoices
import com.zenmerex.app.ui.common.PictureFrame
import com.zenmerex.app.ui.common.PictureOption
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.games.tables.NewTableBody
import com.zenmerex.app.ui.games.tables.TableDraft
import com.zenmerex.app.ui.games.tables.TableStart
import com.zenmerex.app.ui.neural.ProviderPickerRow
import com.zenmerex.app.ui.settings.AccountChoiceRow
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.ensureActive

// Opponent key for playing against a friend instead of an assistant.
private const val FRIEND = "@friend"

// Machine RPC that lists the agents able to play games on that computer.
private const val ENGINES_RPC = "zenmerex.games.engines"

/**
 * Sheet for starting a new game: against an assistant or a friend, or a table
 * when [NewGameAsk.table] is set.
 */
@Composable
fun NewGameSheet(
    client: HappierClient,
    ask: NewGameAsk,
    onDismiss: () -> Unit,
    onAsk: (NewGameAsk) -> Unit = {},
    onSideSet: () -> Unit = {},
    onLook: () -> Unit = {},
    onTable: (TableStart) -> Unit = {},
    onFriend: ((GameKind) -> Unit)? = null,
    onStart: (GameKind, GamePlayer, Side?) -> Unit,
) {
    // A table game is set up by its own body.
    ask.table?.let { kind ->
        AdaptiveSheet(onDismiss) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp),
            ) {
                AppText("Новая партия", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(start = 4.dp))
                // An existing draft is continued; otherwise a fresh one for this kind.
                val draft = ask.draft ?: TableDraft(kind)
                // Each edit of the draft goes back to the caller as a copy of ask, so the draft
                // lives in the ask the caller holds, not in this sheet.
                NewTableBody(client, draft, {
                    onAsk(ask.copy(draft = it))
                }, onSideSet, onLook, onTable)
            }
        }
        // Returning here means a table ask never reaches the opponent, colour or engine UI below.
        return
    }
    val sessions by client.sessions.collectAsState()
    val accentSettings by client.accountSettings.collectAsState()
    // The assistant list is rebuilt only when the sessions or the account settings change.
    val list = remember(sessions, accentSettings) { Assistants.list(sessions.values, accentSettings) }
    val kind = ask.kind
    // The starting opponent is ask.assistant, else the avatar key of the first assistant, else the
    // friend option if onFriend is given, else null. It is remembered without keys, so a later
    // change of ask or of the list does not reset the pick.
    val assistant = remember { mutableStateOf(ask.assistant ?: list.firstOrNull()?.let { Assistants.avatarKey(it.session) } ?: if (onFriend != null) FRIEND else null) }
    // Starts as ask.side or White. Null means a random side and is reached only when the user
    // picks that option.
    val side = remember { mutableStateOf<Side?>(ask.side ?: Side.White) }
    // Whether the game model sheet of the chosen assistant is open.
    val modelPick = remember { mutableStateOf(false) }
    // Null when the friend is picked or when the picked key matches no assistant.
    val chosen = list.firstOrNull { Assistants.avatarKey(it.session) == assistant.value }
    // Read again on each recomposition, so the engine label follows saved changes.
    val games = GameSettings.of(accentSettings)

    AdaptiveSheet(onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        AppText("Новая партия", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(start = 4.dp, bottom = 4.dp))
        Heading("Соперник")
        // Only assistants that have an avatar key get an option. The friend option is always added
        // last, with onFriend == null as its third argument.
        val who = list.mapNotNull { a ->
            Assistants.avatarKey(a.session)?.let { key ->
                PictureOption(key, a.name) { AssistantAvatar(a.name, a.avatar, 76.dp) }
            }
        } + PictureOption(
            FRIEND, "Друг", onFriend == null,
        ) { ColorDisc(white = true) }
        // A null pick is ignored, so the opponent can be changed but never cleared. The note
        // appears only when there are no assistants.
        PictureChoices(who, assistant.value, frame = PictureFrame.Circle,
            note = if (list.isEmpty()) "Ассистента пока нет — сыграйте с другом. Ассистент тоже будет играть с вами, когда вы его заведёте." else null,
        ) { picked -> if (picked != null) assistant.value = picked }
        // The game engine row is shown only for an assistant opponent.
        if (chosen != null && assistant.value != null && assistant.value != FRIEND) CardSurface(Modifier.fillMaxWidth().padding(top = 8.dp)) {
            // The label shows the engine saved for this assistant key and its agent. Tapping sets
            // modelPick, which opens GameModelSheet further down.
            NavRow("Модель для игр", "бережёт лимиты", Icons.Outlined.Bolt, engineLabel(chosen, games.engineOf(assistant.value!!, chosen.session.agent))) {
                modelPick.value = true
            }
        }
        // The friend branch replaces the colour choice and start button. Its button passes the
        // current kind to onFriend and does nothing when onFriend is null.
        if (assistant.value == FRIEND) {
            AppText("Откроется стол на двоих — позовите друга из «Людей». Белые и чёрные — по жребию.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 8.dp, top = 12.dp, end = 8.dp))
            PillButton("Открыть стол", onClick = { onFriend?.invoke(kind) }, modifier = Modifier.fillMaxWidth().padding(top = 16.dp))
        } else {
        Heading("Ваш цвет")
        // Picking the middle option stores null in side, which the start button turns into a coin
        // toss.
        PictureChoices(
            listOf(
                PictureOption(Side.White, "Белые") { ColorDisc(white = true) },
                PictureOption<Side?>(null, "Случайно") { ColorDisc(white = true, size = 26.dp) },
                PictureOption(Side.Black, "Чёрные") { ColorDisc(white = false) },
            ),
            side.value, frame = PictureFrame.Circle,
        ) { side.value = it }
        // The button is disabled without a chosen assistant, and the click checks chosen again, so
        // onStart always gets an assistant player.
        PillButton("Начать партию", onClick = {
            assistant.value?.let { picked ->
                if (chosen != null) {
                    // No side chosen: toss a coin.
                    val mySide = side.value ?: if (Random.nextBoolean()) Side.White else Side.Black
                    // Without any game model or engine yet, seed the light model, keeping any existing choice.
                    if (games.models[picked] == null && games.engines[picked] == null) {
                        // When nothing is saved yet for this key, the light model is saved with
                        // onlyIfNone. A choice that lands before the background write runs is then
                        // kept. onStart below does not wait for this save.
                        GameSettings.lightModel(chosen.session.agent, chosen.session.models)?.let { saveGameModel(client, picked, it, onlyIfNone = true) }
                    }
                    // The agent id may be null when the session has no agent.
                    onStart(kind, GamePlayer.assistant(picked, chosen.name, chosen.session.agent?.id), mySide)
                }
            }
        }, enabled = chosen != null, modifier = Modifier.fillMaxWidth().padding(top = 16.dp))
        }
        }
    }

    // The model sheet is drawn outside AdaptiveSheet and is only closed on dismiss. The new game
    // sheet stays open under it.
    if (modelPick.value && chosen != null && assistant.value != null) {
        GameModelSheet(client, chosen, assistant.value!!, onDismiss = { modelPick.value = false })
    }
}

/**
 * Section label, inset 16dp on the start side to line up with the picture choices.
 */
@Composable
private fun Heading(title: String) {
    AppText(
        title,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 0.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Saves [model] as the game model of assistant [key] in the account settings.
 * With [onlyIfNone] an existing choice is kept; [onFailed] runs when the save fails.
 */
fun saveGameModel(
    client: HappierClient,
    key: String,
    model: String,
    onlyIfNone: Boolean = false,
    onFailed: () -> Unit = {},
) {
    // The write runs in client.games.inBackground, so the caller returns before the save ends.
    client.games.inBackground {
        try {
            // The onlyIfNone check runs on the settings handed to the transform, not on an earlier
            // snapshot. Returning raw unchanged leaves an existing model for this key as it is.
            client.updateAccountSettings { raw ->
                val games = GameSettings.of(raw)
                if (onlyIfNone && key in games.models) raw
                else GameSettings.with(raw, games.copy(models = games.models + (key to model)))
            }
        } catch (e: Throwable) {
            onFailed()
            // The error is rethrown after onFailed, so the background runner still sees the
            // failure.
            throw e
        }
    }
}

// A coloured disc with a king on it.
@Composable
internal fun ColorDisc(white: Boolean, size: Dp = 60.dp) {
    // Light or dark disc with a king glyph at 72% of the disc size, lifted 2dp. At the default
    // 60dp the glyph is 43.2dp.
    Box(
        Modifier.size(size).clip(CircleShape).background(Color(if (white) 0xFFEEEAF6 else 0xFFA99BD3)),
        contentAlignment = Alignment.Center,
    ) { GamePiece('K', white, size * 0.72f, Modifier.offset(y = (-2).dp)) }
}

/** Short label of the engine an assistant plays games with: a provider, or an agent and its model. */
fun engineLabel(a: Assistants.Assistant, e: GameEngine): String {
    // A session without an agent counts as Claude when matched against the engine's agent.
    val own = a.session.agent ?: AgentKind.Claude
    // The display name from the session's models is used only by the agent branches. The provider
    // branch shows e.model as stored.
    val model = e.model?.let { a.session.models.modelName(it) }
    e.provider?.let { pick ->
        val service = NeuralCatalog.provider(pick.key)?.name ?: "Сервис моделей"
        // A provider engine shows the catalog name, or a generic service name when the key is not
        // in the catalog, followed by the model or "по умолчанию".
        return "$service · " + (e.model ?: "по умолчанию")
    }
    // For the chat's own agent the label is just the model, for example only the model name with
    // no agent prefix.
    if (e.agent == own.id) return model ?: "По умолчанию"
    // Another agent shows its title, or the raw id when AgentKind does not know it.
    val agent = AgentKind.of(e.agent)?.title ?: e.agent
    return "$agent · " + (model ?: "по умолчанию")
}

/**
 * Sheet for picking the agent, provider, model, reasoning and account that an
 * assistant plays games with; every change is saved to the account settings.
 */
@Composable
fun GameModelSheet(client: HappierClient, a: Assistants.Assistant, key: String, onDismiss: () -> Unit) {
    val accent by client.accountSettings.collectAsState()
    val machinesNow by client.machines.collectAsState()
    val games = GameSettings.of(accent)
    val wiredId = a.session.machineId
    val machine = machinesNow[wiredId]
    // home is the machine only while it is active. When it is null, both effects below skip the
    // computer and probe nothing.
    val home = machine?.takeIf { it.active }
    val agent = a.session.agent
    // The engine picked in this sheet, shown until the saved settings catch up.
    val local = remember(key) { mutableStateOf<GameEngine?>(null) }
    // Set when the last save failed.
    val failed = remember { mutableStateOf(false) }
    // Agents the assistant's computer can play games with; null until asked.
    val locked = remember(wiredId) { mutableStateOf<Set<String>?>(null) }
    // Whether the computer answered that question.
    val said = remember(wiredId) { mutableStateOf(false) }
    // Model lists fetched per agent or agent|provider.
    val probed = remember(key) { mutableStateOf<Map<String, List<ModelInfo>>>(emptyMap()) }
    // Order of precedence: the pick made in this sheet, then the saved engine, then the chat's
    // agent (or Claude) with the model saved for this key.
    val current = local.value ?: games.engines[key] ?: GameEngine(agent?.id ?: AgentKind.Claude.id, games.models[key])
    // Runs again when the machine id changes or the machine becomes active or inactive.
    LaunchedEffect(wiredId, home != null) {
        if (wiredId == null || home == null) return@LaunchedEffect
        // Waits up to 10 000 ms. Any failure, including a timeout, gives null.
        val out = runCatching { client.machineRpc(wiredId, ENGINES_RPC, jsonOf(), 10_000L) }.getOrNull()
        val seen = out?.obj?.get("agents")?.arr
            ?.mapNotNull { it.str }?.toSet()
        // said is true only when the reply had an agents array. A failed call still fills locked
        // with the fallback below.
        said.value = seen != null
        // An older computer without the RPC only plays with the chat's own agent.
        locked.value = seen ?: setOf(agent?.id ?: AgentKind.Claude.id)
    }
    val agents = rememberAgentsFound(client, wiredId)
    // The cache key is the agent, or agent|provider key when a provider is set. For example, agent
    // "a" with provider key "p" gives "a|p".
    val offeredBy = current.provider?.let { "${current.agent}|${it.key}" } ?: current.agent
    LaunchedEffect(offeredBy, home != null) {
        // The chat's own agent already carries its model list.
        if (current.provider == null && current.agent == agent?.id) return@LaunchedEffect
        val where = wiredId ?: return@LaunchedEffect
        // A key already in probed is never fetched again, even if its list came back empty.
        if (home == null || probed.value.containsKey(offeredBy)) return@LaunchedEffect
        val provider = current.provider
        if (provider != null) {
            // A provider's own model list is tried first. If it gives null, the code falls through
            // to probing the agent.
            val fed = NodeNeuralApi.models(client, where, provider.key)
            // Stops here if the effect was cancelled during the fetch, so a list for an old key is
            // not stored.
            ensureActive()
            if (fed != null) {
                probed.value = probed.value + (offeredBy to fed)
                return@LaunchedEffect
            }
        }
        // Any failure other than cancellation becomes an empty list. That list is cached, so it is
        // not retried for this key while the sheet stays open.
        val models = try {
            client.probeModels(where, current.agent, a.session.path)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
        probed.value = probed.value + (offeredBy to models)
    }
    // The chat's own agent without a provider uses the session's model list. Every other case uses
    // the probed list, which is empty until the fetch finishes.
    val list = if (current.provider == null && current.agent == agent?.id) a.session.models
    else probed.value[offeredBy].orEmpty()

    // Shows the new engine at once and saves it to the account settings.
    fun save(next: GameEngine) {
        // Setting local first shows the new engine at once, and clearing failed hides an old
        // notice.
        local.value = next
        failed.value = false
        client.games.inBackground {
            try {
                // withEngine is applied to the settings handed to the transform, so other fields
                // saved in between are kept.
                client.updateAccountSettings { GameSettings.with(it, GameSettings.of(it).withEngine(key, agent, next)) }
            } catch (e: Throwable) {
                // This sets the flag that shows the Notice in the header. The rethrow passes the
                // error on to the background runner.
                failed.value = true
                throw e
            }
        }
    }

    // The account row is offered only for an agent without a provider that AccountService knows a
    // subscription for.
    val subscription: (@Composable () -> Unit)? =
        if (current.provider == null && AccountService.subscriptionOf(current.agent) != null) {
            {
                val chosen = current.account ?: ConnectedAccounts.Choice.Native
                AccountChoiceRow(client.accounts, current.agent, chosen, client, wiredId) { next ->
                    save(
                        current.copy(connectedServices = if (next == ConnectedAccounts.Choice.Native) null else ConnectedAccounts.bindings(current.agent, next)),
                    )
                }
            }
        } else null

    // Only the model and effort callbacks save anything. The other callbacks are no-ops, and a
    // blank effort is saved as null.
    SessionParamsSheet(
        AgentKind.of(current.agent), list, current.model, null, current.effort, "", emptyList(), null, false, false, false,
        {},
        { value -> save(current.copy(model = value)) },
        { value -> save(current.copy(effort = value?.takeIf { it.isNotBlank() })) },
        {}, {}, {},
        onDismiss,
        title = "Модель для игр",
        accountControls = subscription,
        header = {
            AppText("Модель для игр", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            Row(Modifier.padding(top = 8.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                AssistantAvatar(a.name, a.avatar, 32.dp)
                AppText("Тот же характер в любой модели. Лёгкая бережёт лимиты.",
                    modifier = Modifier.padding(start = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            if (failed.value) Notice("Не сохранилось — проверьте связь и выберите ещё раз")
        },
        extra = {
            Group("Нейросеть", "Играет отдельная копия ${Delegations.genitive(a.name)} — тот же характер, только ходы и реплики.") {
                // The lambda returns the reason a row can't be picked, or null when it can be.
                // Choosing another agent saves a new GameEngine(id), which drops the model,
                // provider and account of the old engine.
                AgentChoiceRows(client, wiredId, agents, current.agent, true, { tool ->
                    when {
                        // While the computer's answer is still pending and the computer is active,
                        // every agent except the chat's own shows a waiting note.
                        locked.value == null && home != null && tool.id != (agent?.id ?: AgentKind.Claude.id) -> "Проверяю компьютер…"
                        // Once the set is known, a missing agent gets one of two notes: no game
                        // support if the computer answered, or a newer app needed if it gave no
                        // list. With no active computer and no answer, no row gets a note.
                        locked.value?.contains(tool.id) == false ->
                            if (said.value) "Для игр пока нет"
                            else "Для игр нужен ZenmeRex новее на компьютере ассистента"
                        else -> null
                    }
                }, { id ->
                    if (id != current.agent) save(GameEngine(id))
                })
            }
            ProviderPickerRow(client, wiredId, current.agent, { it.games }, current.provider) { picked ->
                // Providers are compared by key.
                if (picked?.key != (current.provider?.key)) save(GameEngine(current.agent, provider = picked))
            }
        },
        defaultModelHint = if (current.provider == null) "Лёгкая — бережёт лимиты" else "Модель, которую сервис ставит первой",
        showPermissions = false,
    )
}
