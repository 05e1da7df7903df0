package com.zenmerex.app.ui.games

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GamePlay
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.achievements.AchievementsPage
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ClearOfBars
import com.zenmerex.app.ui.common.LocalKitLook
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.SettingsPageColumn
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.UnderBars
import com.zenmerex.app.ui.common.depthTransition
import com.zenmerex.app.ui.games.tables.SideSetPage
import com.zenmerex.app.ui.games.tables.TableLookPage
import com.zenmerex.app.ui.games.tables.TablePage
import com.zenmerex.app.ui.games.tables.assistantSeat
import com.zenmerex.app.ui.people.LocalMyFace
import com.zenmerex.app.ui.people.LocalPersonAvatars
import com.zenmerex.app.ui.people.rememberMyFace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
fun GamesScreen(
    client: HappierClient,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    open: Pair<String, Long>? = null,
    onOpenChat: ((String) -> Unit)? = null,
    prefs: AppPrefs? = null,
) {
    val avatars by client.avatars.collectAsState()
    // Avatars, the user's own face and the games look are provided here so everything inside the
    // body reads them without extra parameters.
    CompositionLocalProvider(
        LocalPersonAvatars provides avatars,
        LocalMyFace provides rememberMyFace(client),
        LocalKitLook provides com.zenmerex.app.ui.common.KitLook.Games,
    ) {
    GamesScreenBody(client = client, modifier = modifier, onBack = onBack ?: {}, open = open, onOpenChat = onOpenChat ?: {}, prefs = prefs)
    }
}

/** Сохраняет список мест лобби строками: имена корней + id/имя игры.
 *  Неизвестные токены восстанавливаются как Home. */
private val PlacesSaver: Saver<SnapshotStateList<GamesPlace>, Any> =
    listSaver(
        save = { places ->
            places.map {
                // These tokens must match the strings checked in restore exactly. Renaming one on
                // either side sends saved places back to Home.
                when (it) {
                    GamesPlace.Home -> "home"
                    GamesPlace.Settings -> "settings"
                    GamesPlace.SideSet -> "sideset"
                    GamesPlace.Look -> "look"
                    GamesPlace.Models -> "models"
                    GamesPlace.All -> "all"
                    GamesPlace.Achievements -> "achievements"
                    is GamesPlace.Game -> "game:" + it.id
                    is GamesPlace.Of -> "of:" + it.game.name
                }
            }
        },
        restore = { stored ->
            val restored = mutableStateListOf<GamesPlace>()
            for (token in stored) {
                val place = when {
                    token == "home" -> GamesPlace.Home
                    token == "settings" -> GamesPlace.Settings
                    token == "sideset" -> GamesPlace.SideSet
                    token == "look" -> GamesPlace.Look
                    token == "models" -> GamesPlace.Models
                    token == "all" -> GamesPlace.All
                    token == "achievements" -> GamesPlace.Achievements
                    // Everything after the first "game:" is kept as the id, so ids containing
                    // colons come back intact.
                    token.startsWith("game:") -> GamesPlace.Game(token.removePrefix("game:"))
                    // The game is looked up by the name saved for it. A name that no longer
                    // matches any game restores as Home rather than failing.
                    token.startsWith("of:") -> PlayGame.of(token.removePrefix("of:"))
                        ?.let(GamesPlace::Of) ?: GamesPlace.Home
                    else -> GamesPlace.Home // неизвестный токен — главная
                }
                // Unknown tokens still add a Home entry, so the restored list has the same length
                // as the saved one.
                restored.add(place)
            }
            // Пустой путь — стартовать от главной.
            restored.ifEmpty { restored.apply { add(GamesPlace.Home) } }
        },
    )

private const val PAST_SHOWN = 5
private const val SCORES_SHOWN = 3
private const val NOT_BEGUN = "Не получилось начать партию — проверьте связь и попробуйте ещё раз"
private const val NOT_BEGUN_TITLE = "Партия не началась"

/** Step back one screen; with only one screen left, [onExit] runs instead. */
internal fun SnapshotStateList<GamesPlace>.back(onExit: (() -> Unit)?, last: MutableState<NewGameAsk?>, pending: MutableState<NewGameAsk?>) {
    // Read before the pop, because the check below needs the screen being left.
    val leaving = lastOrNull()
    // The stack never goes below one screen here; a null onExit leaves it untouched.
    if (size <= 1) onExit?.invoke() else removeAt(lastIndex)
    // Leaving the side or look screen hands the request they held back to the pending slot.
    if ((leaving is GamesPlace.SideSet || leaving is GamesPlace.Look) && last.value != null) {
        pending.value = last.value
        last.value = null
    }
}

/** Open [place], moving the current request from [last] into [pending]. */
private fun SnapshotStateList<GamesPlace>.leaveFor(last: MutableState<NewGameAsk?>, pending: MutableState<NewGameAsk?>, place: GamesPlace) {
    // Any request already in pending is overwritten.
    pending.value = last.value
    last.value = null
    add(place)
}

/** Return to the games home screen. */
internal fun SnapshotStateList<GamesPlace>.home() {
    // Drops the whole back stack, so back from home calls onExit.
    clear()
    add(GamesPlace.Home)
}

/**
 * Start a game and open it. A `null` id from [make] or a failure is reported through [error];
 * cancellation is ignored.
 */
private fun CoroutineScope.begin(
    clear: SnapshotStateList<GamesPlace>,
    error: MutableState<Pair<String, String>?>,
    make: suspend () -> String?,
) {
    launch {
        runCatching { make() }
            .onSuccess { id ->
                if (id != null) {
                    clear.add(GamesPlace.Game(id))
                } else {
                    error.value = "Партия не началась" to
                        "Не получилось начать партию — проверьте связь и попробуйте ещё раз"
                }
            }
            .onFailure {
                // Cancellation is not a failure, so no error is shown for it.
                if (it !is CancellationException) {
                    // NoComputer brings its own message; a null message gives an empty body.
                    error.value = if (it is TablePlay.NoComputer) {
                        "Нужен компьютер" to (it.message ?: "")
                    } else {
                        "Партия не началась" to ErrorText.of(
                            it,
                            "Не получилось начать партию — проверьте связь и попробуйте ещё раз",
                        )
                    }
                }
            }
    }
}

/**
 * Start the game the player asked for. A request with no table kind is kept in [last] instead.
 * The player's newest hosted table of this kind is reused, and on a new table the picked
 * assistant gets the first open seat.
 */
internal fun CoroutineScope.ask(
    last: MutableState<NewGameAsk?>,
    client: HappierClient,
    clear: SnapshotStateList<GamesPlace>,
    error: MutableState<Pair<String, String>?>,
    ask: NewGameAsk,
) {
    // A table kind in the request overrides the game's board table.
    val table = ask.table ?: PlayGame.of(ask.kind).boardTable
    // With no table kind nothing is launched; the request waits in last.
    if (table == null) {
        last.value = ask
        return
    }
    begin(clear, error) {
        val account = client.accountSettings.value
        val settings = GameSettings.of(account)
        val me = client.me.value?.id
        // The newest non-ghost table of this kind that the player hosts.
        val mine = client.allTables.value.values
            .filter { it.kind == table && !it.ghost && it.seats.any { s -> s.host && s.person == me } }
            .maxByOrNull { it.createdAt }
        // The table being repeated, when the request asks to play again.
        val prior = ask.again?.let { TablePlay.tableNow(client, it) }
        val brains = Assistants.list(client.sessions.value.values, account)
        // Finds the assistant by its avatar key and builds its seat with its session id.
        fun brainAt(name: String): Pair<JsonObject, String>? =
            brains.firstOrNull { Assistants.avatarKey(it.session) == name }
                ?.let { brain -> assistantSeat(client, brain)?.let { it to brain.session.id } }
        // The draft's timer, else the account's default.
        val clock = ask.draft?.timer ?: settings.tableTimer
        // mine lets an existing hosted table be reused; prior is set only for a replay.
        val id = TablePlay.lobbyFor(client, table, clock, mine, prior, ::brainAt)
        // On a new table, give the first open uninvited seat to the picked assistant.
        if (id != null && prior == null && ask.assistant != null) {
            // indexOfFirst gives -1 when no seat is free, which becomes null, so nobody is seated.
            val asked = TablePlay.tableNow(client, id)?.seats
                ?.indexOfFirst { it.pending && it.invited == null }?.takeIf { it >= 0 }
            // If the assistant is no longer listed, its seat stays open.
            val brain = brainAt(ask.assistant)
            if (asked != null && brain != null) TablePlay.seatAssistant(client, id, asked, brain.first, brain.second)
        }
        // A null id here is reported by begin as a game that did not start.
        id
    }
}

// Draws the content shown for each place of the games navigation stack.
@Composable
private fun AnimatedContentScope.gamesScreenBodyPlaceContent(
    p: GamesPlace,
    client: HappierClient,
    onBack: () -> Unit,
    stack: SnapshotStateList<GamesPlace>,
    scope: CoroutineScope,
    newAsk: MutableState<NewGameAsk?>,
    pendingMatch: MutableState<Pair<String, String>?>,
    asked: MutableState<NewGameAsk?>,
    openGame: (String) -> Unit,
    store: AppPrefs?,
    hosted: State<Boolean>,
) {
    when (p) {
                    GamesPlace.Home -> {
                        // Keyed on stack so the same lambda is reused across recompositions. The
                        // trailing Unit drops the Boolean from stack.add, so the lambda returns
                        // Unit.
                        val onGame = remember(stack) { { id: String -> stack.add(GamesPlace.Game(id)); Unit } }
                        // Asking for a new game goes through the shared ask flow.
                        val onAskGame = remember(scope, stack, client) { { a: NewGameAsk ->
                            gamesScreenBodyAsk(newAsk, client, scope, stack, pendingMatch, a)
                        } }
                        // These openers end in Unit for the same reason as onGame.
                        val openOf = remember(stack) { { g: PlayGame -> stack.add(GamesPlace.Of(g)); Unit } }
                        val openStore = remember(stack) { { stack.add(GamesPlace.Settings); Unit } }
                        val openAll = remember(stack) { { stack.add(GamesPlace.All); Unit } }
                        GamesHome(client, onBack, onGame, onAskGame, openOf, openStore, openAll)
                    }
                    is GamesPlace.Of -> {
                        val play = p.game
                        // Also keyed on onBack, so a new onBack from the caller replaces the
                        // cached lambda.
                        val offBack = remember(stack, onBack) {
                            { gamesScreenBodyBack(stack, onBack, asked, newAsk) }
                        }
                        val offGame = remember(stack) { { id: String -> stack.add(GamesPlace.Game(id)); Unit } }
                        // Asks for a new match of this game.
                        val offAsk = remember(scope, stack, client, p) {
                            { gamesScreenBodyAsk(newAsk, client, scope, stack, pendingMatch, askFor(p.game)) }
                        }
                        val offSets = remember(stack) { { stack.add(GamesPlace.SideSet); Unit } }
                        val offAchi = remember(stack) { { stack.add(GamesPlace.Look); Unit } }
                        GameHomePage(client, play, offBack, offGame, offAsk, offSets, offAchi,
                            { stack.add(GamesPlace.Settings) })
                    }
                    is GamesPlace.Game -> {
                        ClearOfBars {
                        gamesScreenBodyPlaceContentGame(p, client, stack, onBack, scope, openGame,
                            store, hosted, asked, newAsk, pendingMatch)
                        }
                    }
                    // The first lambda goes back. The labelled ones open Look, Models and
                    // Achievements, in that order.
                    GamesPlace.Settings -> GameSettingsPage(client, {
                        gamesScreenBodyBack(stack, onBack, asked, newAsk)
                    }, look@{
                        stack.add(GamesPlace.Look)
                    }, models@{
                        stack.add(GamesPlace.Models)
                    }, ach@{
                        stack.add(GamesPlace.Achievements)
                    })
                    GamesPlace.Achievements -> {
                        val backAch = remember(stack, onBack) {
                            { gamesScreenBodyBack(stack, onBack, asked, newAsk) }
                        }
                        UnderBars(
                            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
                            head = {
                                PageBar(
                                    "Достижения",
                                    backAch,
                                    Modifier,
                                    true,
                                )
                            },
                        ) {
                            SettingsPageColumn(maxWidth = 664.dp) {
                                AchievementsPage(client)
                            }
                        }
                    }
                    GamesPlace.Models -> GameModelsPage(client, {
                        gamesScreenBodyBack(stack, onBack, asked, newAsk)
                    })
                    // The games catalogue; picking a game opens its board.
                    GamesPlace.All -> {
                        val backAll = remember(stack, onBack) {
                            { gamesScreenBodyBack(stack, onBack, asked, newAsk) }
                        }
                        // The catalogue pushes a Game place directly. Unlike Home's openOf, it
                        // does not go through the Of page first.
                        AllGamesPage(client, backAll) { stack.add(GamesPlace.Game(it)) }
                    }
                    GamesPlace.SideSet -> SideSetPage(client) {
                        gamesScreenBodyBack(stack, onBack, asked, newAsk)
                    }
                    // The look is per table: the table of the game page or the table page just
                    // below this place on the stack, or else the pending ask's table.
                    GamesPlace.Look -> {
                        val back = remember(stack, onBack) {
                            { gamesScreenBodyBack(stack, onBack, asked, newAsk) }
                        }
                        // Look sits on top of the stack, so lastIndex - 1 is the entry just
                        // beneath it: for [Home, Of(g), Look] that is index 1, Of(g). If Look is
                        // the only entry the index is -1, and getOrNull gives null, as it does for
                        // any entry that is not Of. In those cases the pending ask's table is
                        // used, and both can be null. A table page beneath gives its table's kind.
                        TableLookPage(client, back,
                            (stack.getOrNull(stack.lastIndex - 1) as? GamesPlace.Of)?.game?.table
                                ?: (stack.getOrNull(stack.lastIndex - 1) as? GamesPlace.Game)?.let { client.allTables.value[it.id]?.kind }
                                ?: asked.value?.table)
                    }
    }
}

/**
 * The games screen: a back stack of places (Home at the bottom), the new-game sheet over it while
 * a request is open, and the alert of a game that did not start. A notification's [open] pushes its
 * game once per tap.
 */
@Composable
private fun GamesScreenBody(
    client: HappierClient,
    modifier: Modifier,
    onBack: () -> Unit,
    open: Pair<String, Long>?,
    onOpenChat: (String) -> Unit,
    prefs: AppPrefs?,
) {
    val stack = rememberSaveable(saver = PlacesSaver) { mutableStateListOf<GamesPlace>(GamesPlace.Home) }
    var handledOpen by rememberSaveable { mutableStateOf<Long?>(null) }
    LaunchedEffect(open) {
        if (open != null && open.second != handledOpen) {
            handledOpen = open.second
            if (stack.lastOrNull() != GamesPlace.Game(open.first)) stack.add(GamesPlace.Game(open.first))
        }
    }
    // The request the new-game sheet shows, and the one held while Look or SideSet is open.
    val newAsk = remember { mutableStateOf<NewGameAsk?>(null) }
    val asked = remember { mutableStateOf<NewGameAsk?>(null) }
    // A game that did not start: title to text.
    val pendingMatch = remember { mutableStateOf<Pair<String, String>?>(null) }
    val scope = rememberCoroutineScope()
    // Whether the relay keeps tables; unknown counts as yes until it answers.
    val supported by client.tables.supported.collectAsState()
    val hosted = remember { derivedStateOf { supported != false } }
    BackHandler(enabled = stack.size > 1) { gamesScreenBodyBack(stack, onBack, asked, newAsk) }
    Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        AnimatedContent(
            targetState = stack.last() to stack.size,
            transitionSpec = { depthTransition(targetState.second > initialState.second) },
            label = "games",
        ) { (p, _) ->
            gamesScreenBodyPlaceContent(p, client, onBack, stack, scope, newAsk, pendingMatch, asked, onOpenChat, prefs, hosted)
        }
    }
    newAsk.value?.let { a ->
        NewGameSheet(
            client, a,
            onDismiss = { newAsk.value = null },
            onAsk = { newAsk.value = it },
            onSideSet = { stack.leaveFor(newAsk, asked, GamesPlace.SideSet) },
            onLook = { stack.leaveFor(newAsk, asked, GamesPlace.Look) },
            onTable = { start ->
                newAsk.value = null
                scope.begin(stack, pendingMatch) {
                    TablePlay.begin(client, start.kind, start.seats, start.options, start.deck, start.chat, start.waiting)
                }
            },
            onStart = { kind, assistant, side ->
                newAsk.value = null
                scope.begin(stack, pendingMatch) { GamePlay.begin(client, kind, assistant, side ?: Side.White) }
            },
        )
    }
    pendingMatch.value?.let { (title, text) ->
        AlertDialog(
            onDismissRequest = { pendingMatch.value = null },
            confirmButton = { TextButton(onClick = { pendingMatch.value = null }, content = GamesScreenSingletons.gotItText) },
            title = { AppText(title) },
            text = { AppText(text) },
        )
    }
}

/** Back one place; see [back]. */
internal fun gamesScreenBodyBack(
    stack: SnapshotStateList<GamesPlace>,
    onBack: () -> Unit,
    asked: MutableState<NewGameAsk?>,
    newAsk: MutableState<NewGameAsk?>,
) = stack.back(onBack, asked, newAsk)

/** Start what [a] asks for; see [ask]. */
internal fun gamesScreenBodyAsk(
    newAsk: MutableState<NewGameAsk?>,
    client: HappierClient,
    scope: CoroutineScope,
    stack: SnapshotStateList<GamesPlace>,
    pendingMatch: MutableState<Pair<String, String>?>,
    a: NewGameAsk,
) = scope.ask(newAsk, client, stack, pendingMatch, a)

/** A game place: a table the account sits at opens the table page, any other id the game page. */
@Composable
private fun gamesScreenBodyPlaceContentGame(
    p: GamesPlace.Game,
    client: HappierClient,
    stack: SnapshotStateList<GamesPlace>,
    onBack: () -> Unit,
    scope: CoroutineScope,
    openGame: (String) -> Unit,
    store: AppPrefs?,
    hosted: State<Boolean>,
    asked: MutableState<NewGameAsk?>,
    newAsk: MutableState<NewGameAsk?>,
    pendingMatch: MutableState<Pair<String, String>?>,
) {
    val tables by client.allTables.collectAsState()
    val back = remember(stack, onBack) { { gamesScreenBodyBack(stack, onBack, asked, newAsk) } }
    val open = remember(stack) { { place: GamesPlace -> stack.add(place); Unit } }
    if (hosted.value && p.id in tables) {
        // Another round of the same table goes through the ask flow with the table to repeat.
        val again = remember(scope, stack, client, p) {
            { gamesScreenBodyAsk(newAsk, client, scope, stack, pendingMatch, NewGameAsk(table = tables[p.id]?.kind, again = p.id)) }
        }
        TablePage(client, p.id, back, openGame, open, store, again, { stack.add(GamesPlace.Look) })
    } else {
        val again = remember(stack) { { newAsk.value = NewGameAsk(); Unit } }
        GamePage(client, p.id, back, openGame, open, store, again)
    }
}
