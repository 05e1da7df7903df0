/*
 * Runs the games area as a stack of places kept in a saveable snapshot list, where the last entry
 * is shown, pushing opens a deeper screen and popping returns. GamesScreenBody owns the stack and
 * the shared states for the new-game sheet, a pending leave target and a failed-start alert. It
 * passes them to gamesContent, which picks the screen for each place and wires that screen's
 * callbacks back into the stack. Game starts chosen in the sheet go through beginGame, which can
 * fill the alert.
 */
package com.zenmerex.app.ui.games

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.depthTransition
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource

/**
 * Stores the stack as a flat list: a Game becomes its kind string, SideSet becomes "s", and every
 * other place becomes "h". On restore, Watch and Look entries therefore come back as Home, and any
 * string other than "h" or "s" becomes a Game of that kind. For example, [Home, Game("chess"),
 * SideSet] saves as ["h", "chess", "s"].
 */
private val PlacesSaver: Saver<SnapshotStateList<GamesPlace>, Any> = listSaver(
  save = { list -> list.toList().map { p ->
    when (p) {
      is GamesPlace.Game -> p.kind
      is GamesPlace.SideSet -> "s"
      else -> "h"
    }
  } },
  restore = { saved -> saved.mapTo(mutableStateListOf<GamesPlace>()) { s ->
    when {
      s == "h" -> GamesPlace.Home
      s == "s" -> GamesPlace.SideSet
      else -> GamesPlace.Game(s)
    }
  } },
)


@Composable
private fun gamesContent(
    client: HappierClient, 
    onBack: () -> Unit, 
    places: SnapshotStateList<GamesPlace>,
    scope: CoroutineScope, 
    ask: MutableState<NewGameAsk?>, 
    pendingStart: MutableState<Pair<String, String>?>, 
    leaveFor: MutableState<GamesPlace?>, 
    onOpenChat: (String) -> Unit, 
    prefs: AppPrefs, 
    allTables: State<List<ChatEntity>?>, 
    transitionScope: AnimatedContentScope, 
    place: GamesPlace
) {
  when (place) {
    GamesPlace.Home -> GamesLobby(client,
      onBack = onBack,
      onPlay = { kind -> places.add(GamesPlace.Game(kind.name)) },
      onWatch = { gameKind, agentId -> places.add(GamesPlace.Watch(gameKind, agentId)) },
      onSideSet = { places.add(GamesPlace.SideSet) },
      onNewGame = { setAsk(ask, NewGameAsk.Game(null)) },
      onLook = { places.add(GamesPlace.Look) },
      onWithAgent = { agentId, role, was ->
        leaveFor(places, ask, leaveFor, when {
          // The branches are checked in order. With was and role set but no agentId, it watches
          // role.id under was. With no role, it plays was, else the kind of a Game on top of the
          // stack, else Chess. With was set, it watches the agent. Otherwise it plays the top
          // Game's kind or "chess". For example, was="go", a role with id r and agentId null gives
          // Watch("go", r).
          was != null && role != null && agentId == null -> GamesPlace.Watch(
            was, role.id
          )
          role == null -> GamesPlace.Game(was ?: places.lastOrNull()?.let {
            if (it is GamesPlace.Game) it.kind else GameKind.Chess.name
          } ?: GameKind.Chess.name)
          was != null -> GamesPlace.Watch(was, agentId ?: role.id)
          else -> GamesPlace.Game(places.lastOrNull()?.let {
              if (it is GamesPlace.Game) it.kind else "chess"
            } ?: "chess")
        })
      },
      allTables = allTables,
    )
    // The preset uses the first agent flagged modelAssist, or null when none is, and plays the
    // Dark side.
    GamesPlace.SideSet -> SideSetScreen(client,
      prefs = prefs,
      onBack = { places.removeLastOrNull() },
      onNewGame = { setAsk(ask, NewGameAsk.Preset(
        assistant = client.agents.value.firstOrNull { it.modelAssist }?.id,
        side = Side.Dark)) },
      onOpenGame = onOpenChat,
    )
    is GamesPlace.Game -> {
      // Converts the stored kind string once per distinct string, not on every recomposition.
      val gameKind = remember(place.kind) { kindOf(place.kind) }
      GamePage(client,
        kind = gameKind,
        prefs = prefs,
        onBack = { places.removeLastOrNull() },
        onOpenGame = onOpenChat,
        onNewGame = { setAsk(ask, NewGameAsk.Game(gameKind)) },
        onSideSet = { places.add(GamesPlace.SideSet) },
        onMoveScores = { places.add(GamesPlace.Watch(gameKind.name, it)) },
      )
    }
    is GamesPlace.Watch -> WatchScreen(client,
      agentId = place.agentId,
      kind = remember(place.gameKind) { kindOf(place.gameKind) },
      prefs = prefs,
      onBack = { places.removeLastOrNull() },
      onOpenChat = onOpenChat,
    )
    GamesPlace.Look -> LobbyLook(client,
      prefs = prefs,
      onBack = { places.removeLastOrNull() },
      onOpenChat = onOpenChat,
    )
  }
}

@Composable
private fun GamesScreenBody(
    client: HappierClient, 
    modifier: Modifier, 
    onBack: () -> Unit, 
    open: Pair<String, Long>?, 
    onOpenChat: (String) -> Unit, 
    prefs: AppPrefs
) {
  val places = rememberSaveable(saver = PlacesSaver) { mutableStateListOf<GamesPlace>(GamesPlace.Home) }
  // Drive a notification's game request into navigation once per distinct tap
  // (the timestamp in `open` differs each time, so the same game tapped twice
  // still fires twice).
  var handledOpen by rememberSaveable { mutableStateOf<Long?>(null) }
  // The effect is keyed on the whole pair, so a new timestamp restarts it. handledOpen is
  // saveable, so a restored screen does not push the same request again. The target is pushed only
  // when it is not already on top, which avoids two identical entries in a row.
  LaunchedEffect(open) {
    if (open != null && open.second != handledOpen) {
      handledOpen = open.second
      val target = GamesPlace.Game(open.first)
      if (places.lastOrNull() != target) places.add(target)
    }
  }
  // "New game" opens a sheet; a NewGameAsk drives it.
  val ask = remember { mutableStateOf<NewGameAsk?>(null) }
  // Place waiting to be left for.
  val leaveFor = remember { mutableStateOf<GamesPlace?>(null) }
  val allTables = client.allTables.collectAsState()
  // Only claim back inside a visit.
  BackHandler(enabled = places.size > 1) {
    // Hands the stack, the outer onBack and both the leave and sheet states to the back helper
    // instead of popping here.
    back(places, onBack, leaveFor, ask)
  }
  val scope = rememberCoroutineScope()
  // Failed-start alert: { title, message }.
  val pendingStart = remember { mutableStateOf<Pair<String, String>?>(null) }
  // last() needs a non-empty stack; it starts with Home, and the handler above runs only when more
  // than one place is present.
  val here = places.last()
  Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
    // The animated state pairs the top place with the stack depth, so the transition goes deeper
    // when the depth grows and backward when it shrinks. Only the place is destructured for the
    // content.
    AnimatedContent(targetState = here to places.size, transitionSpec = {
      depthTransition(this, targetState.second > initialState.second)
    }, label = "games") { (place) ->
      gamesContent(
        client, onBack, places, scope, ask, pendingStart, leaveFor, onOpenChat, prefs, allTables, this, place
      )
    }
  }
  // The sheet shows while ask holds a request. Each start path clears ask first, which closes the
  // sheet, and then gives a start block to beginGame. onBoard starts nothing when the kind has no
  // board table, yet the sheet is still closed.
  ask.value?.let { pick ->
    NewGameSheet(
      client = client,
      initial = pick,
      onDismiss = { setAsk(ask, null) },
      onAskRow = { row -> setAsk(ask, row) },
      onLookAtAgents = {
        leaveFor(
          places, ask, leaveFor, GamesPlace.Look
        )
      },
      onBringOwnSetup = {
        leaveFor(
          places, ask, leaveFor, GamesPlace.SideSet
        )
      },
      onLobby = { config ->
        setAsk(
          ask, null
        )
        beginGame(scope, places, pendingStart, tableStartBlock(client, config))
      },
      onBoard = { kind ->
        setAsk(
          ask, null
        )
        PlayGame.of(
          kind
        ).boardTable?.let { table ->
          beginGame(
            scope, places, pendingStart, boardBlock(
              client, table
            )
          )
        }
      },
      onPair = { kind, assistant, side ->
        setAsk(
          ask, null
        )
        beginGame(
          scope, places, pendingStart, sideBlock(
            client, kind, assistant, side
          )
        )
      },
    )
  }
  // Both dismissing and the OK button clear pendingStart, which hides the alert.
  pendingStart.value?.let { (title, message) ->
    AlertDialog(onDismissRequest = { setPending(pendingStart, null) }, confirmButton = {
      TextButton(onClick = { setPending(pendingStart, null) }) {
        AppText(
          stringResource(
            Res.string.ok
          )
        )
      }
    }, title = { AppText(title) }, text = { AppText(message) })
  }
}
