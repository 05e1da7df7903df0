package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonObject

// Small wrappers that call the games composables again with the same arguments, as happens
// when their scope recomposes. The composables they call are declared elsewhere in this file set:
// @Composable fun GamesScreen(client: HappierClient, modifier: Modifier, onBack: () -> Unit, open: Pair<String, Long>, onOpenChat: (String) -> Unit, prefs: AppPrefs)
// @Composable fun GamesScreenBody(client: HappierClient, modifier: Modifier, onBack: () -> Unit, open: Pair<String, Long>, onOpenChat: (String) -> Unit, prefs: AppPrefs)
// @Composable fun GamesPageBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit)
// @Composable fun HomeHeading(title: String, action: String, top: Dp, onAction: () -> Unit)
// @Composable fun OpponentFace(view: GameView, settings: JsonObject, size: Dp, thinking: Boolean, mood: AssistantAvatars.Mood, pose: String, speaking: Boolean)
// @Composable fun GameTile(game: PlayGame, count: Int, modifier: Modifier, line: String, onClick: () -> Unit)
// @Composable fun FirstGameCard(client: HappierClient, assistant: Assistants.Assistant, settings: JsonObject, modifier: Modifier, onPlay: () -> Unit)
// @Composable fun PlayWithSheet(client: HappierClient, personId: String, name: String, onDismiss: () -> Unit, onOpened: (String) -> Unit)
// @Composable fun GamesHome(client: HappierClient, onBack: () -> Unit, onOpen: (String) -> Unit, onNew: (String) -> Unit, onGame: (String) -> Unit, onSettings: () -> Unit, onAll: () -> Unit)

@Composable
private fun gamesPageBarLambda(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit
) {
    GamesPageBar(title, onBack, actions)
}

@Composable
private fun playWithSheetLambda(
    client: HappierClient,
    personId: String,
    name: String,
    onDismiss: () -> Unit,
    onOpened: (String) -> Unit
) {
    // personId and name are both String and are passed in PlayWithSheet's order; swapping them still
    // compiles.
    PlayWithSheet(client, personId, name, onDismiss, onOpened)
}

@Composable
private fun gamesHomeLambda(
    client: HappierClient,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onNew: (String) -> Unit,
    onGame: (String) -> Unit,
    onSettings: () -> Unit,
    onAll: () -> Unit
) {
    // Arguments are positional, and onOpen, onNew and onGame are all (String) -> Unit
    // while onSettings and onAll are both () -> Unit, so swapping two of them still compiles
    // but sends events to the wrong handler.
    GamesHome(client, onBack, onOpen, onNew, onGame, onSettings, onAll)
}

@Composable
private fun firstGameCardFirst(
    client: HappierClient,
    assistant: Assistants.Assistant,
    settings: JsonObject,
    modifier: Modifier,
    onPlay: () -> Unit
) {
    FirstGameCard(client, assistant, settings, modifier, onPlay)
}

@Composable
private fun homeHeadingLambda(
    title: String,
    action: String,
    top: Dp,
    onAction: () -> Unit
) {
    // title and action share a type here too, so their order is checked only by reading HomeHeading's
    // parameter list.
    HomeHeading(title, action, top, onAction)
}

@Composable
private fun gameTileLambda(
    game: PlayGame,
    count: Int,
    modifier: Modifier,
    line: String,
    onClick: () -> Unit
) {
    GameTile(game, count, modifier, line, onClick)
}

@Composable
private fun firstGameCardSecond(
    client: HappierClient,
    assistant: Assistants.Assistant,
    settings: JsonObject,
    modifier: Modifier,
    onPlay: () -> Unit
) {
    // Same body as firstGameCardFirst; a change meant for both FirstGameCard call sites has to be
    // made in each.
    FirstGameCard(client, assistant, settings, modifier, onPlay)
}

@Composable
private fun opponentFaceLambda(
    view: GameView,
    settings: JsonObject,
    size: Dp,
    thinking: Boolean,
    mood: AssistantAvatars.Mood,
    pose: String,
    speaking: Boolean
) {
    // thinking and speaking are both Boolean, so swapping them still compiles; keep the order of OpponentFace's
    // parameters.
    OpponentFace(view, settings, size, thinking, mood, pose, speaking)
}

@Composable
private fun gamesScreenLambda(
    client: HappierClient,
    modifier: Modifier,
    onBack: () -> Unit,
    open: Pair<String, Long>,
    onOpenChat: (String) -> Unit,
    prefs: AppPrefs
) {
    GamesScreen(client, modifier, onBack, open, onOpenChat, prefs)
}

@Composable
private fun gamesScreenBodyLambda(
    client: HappierClient,
    modifier: Modifier,
    onBack: () -> Unit,
    open: Pair<String, Long>,
    onOpenChat: (String) -> Unit,
    prefs: AppPrefs
) {
    // GamesScreen and GamesScreenBody take the same six parameters, so this wrapper differs from
    // gamesScreenLambda only in the composable it calls.
    GamesScreenBody(client, modifier, onBack, open, onOpenChat, prefs)
}
