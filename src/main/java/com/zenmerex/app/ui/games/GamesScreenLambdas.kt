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
// @Composable fun GamesScreen(client: HappierClient, modifier: Modifier, function: () -> Unit, pair: Pair<String, Long>, function1: (String) -> Unit, prefs: AppPrefs)
// @Composable fun GamesScreenBody(client: HappierClient, modifier: Modifier, function: () -> Unit, pair: Pair<String, Long>, function1: (String) -> Unit, prefs: AppPrefs)
// @Composable fun GamesPageBar(s: String, function: () -> Unit, function1: @Composable RowScope.() -> Unit)
// @Composable fun HomeHeading(s: String, s1: String, f: Dp, function: () -> Unit)
// @Composable fun OpponentFace(view: GameView, `object`: JsonObject, f: Dp, z: Boolean, mood: AssistantAvatars.Mood, s: String, z1: Boolean)
// @Composable fun GameTile(game: PlayGame, i: Int, modifier: Modifier, s: String, function: () -> Unit)
// @Composable fun FirstGameCard(client: HappierClient, assistant: Assistants.Assistant, `object`: JsonObject, modifier: Modifier, function: () -> Unit)
// @Composable fun PlayWithSheet(client: HappierClient, s: String, s1: String, function: () -> Unit, function1: (String) -> Unit)
// @Composable fun GamesHome(client: HappierClient, function: () -> Unit, function1: (String) -> Unit, function2: (String) -> Unit, function3: (String) -> Unit, function4: () -> Unit, function5: () -> Unit)

@Composable
private fun gamesPageBarLambda(
    s: String,
    function: () -> Unit,
    function1: @Composable RowScope.() -> Unit
) {
    GamesPageBar(s, function, function1)
}

@Composable
private fun playWithSheetLambda(
    client: HappierClient,
    s: String,
    s1: String,
    function: () -> Unit,
    function1: (String) -> Unit
) {
    // s and s1 are both String and are passed in PlayWithSheet's order; swapping them still
    // compiles.
    PlayWithSheet(client, s, s1, function, function1)
}

@Composable
private fun gamesHomeLambda(
    client: HappierClient,
    function: () -> Unit,
    function1: (String) -> Unit,
    function2: (String) -> Unit,
    function3: (String) -> Unit,
    function4: () -> Unit,
    function5: () -> Unit
) {
    // Arguments are positional, and function1, function2 and function3 are all (String) -> Unit
    // while function4 and function5 are both () -> Unit, so swapping two of them still compiles
    // but sends events to the wrong handler.
    GamesHome(client, function, function1, function2, function3, function4, function5)
}

@Composable
private fun firstGameCardFirst(
    client: HappierClient,
    assistant: Assistants.Assistant,
    `object`: JsonObject,
    modifier: Modifier,
    function: () -> Unit
) {
    FirstGameCard(client, assistant, `object`, modifier, function)
}

@Composable
private fun homeHeadingLambda(
    s: String,
    s1: String,
    f: Dp,
    function: () -> Unit
) {
    // s and s1 share a type here too, so their order is checked only by reading HomeHeading's
    // parameter list.
    HomeHeading(s, s1, f, function)
}

@Composable
private fun gameTileLambda(
    game: PlayGame,
    i: Int,
    modifier: Modifier,
    s: String,
    function: () -> Unit
) {
    GameTile(game, i, modifier, s, function)
}

@Composable
private fun firstGameCardSecond(
    client: HappierClient,
    assistant: Assistants.Assistant,
    `object`: JsonObject,
    modifier: Modifier,
    function: () -> Unit
) {
    // Same body as firstGameCardFirst; a change meant for both FirstGameCard call sites has to be
    // made in each.
    FirstGameCard(client, assistant, `object`, modifier, function)
}

@Composable
private fun opponentFaceLambda(
    view: GameView,
    `object`: JsonObject,
    f: Dp,
    z: Boolean,
    mood: AssistantAvatars.Mood,
    s: String,
    z1: Boolean
) {
    // z and z1 are both Boolean, so swapping them still compiles; keep the order of OpponentFace's
    // parameters.
    OpponentFace(view, `object`, f, z, mood, s, z1)
}

@Composable
private fun gamesScreenLambda(
    client: HappierClient,
    modifier: Modifier,
    function: () -> Unit,
    pair: Pair<String, Long>,
    function1: (String) -> Unit,
    prefs: AppPrefs
) {
    GamesScreen(client, modifier, function, pair, function1, prefs)
}

@Composable
private fun gamesScreenBodyLambda(
    client: HappierClient,
    modifier: Modifier,
    function: () -> Unit,
    pair: Pair<String, Long>,
    function1: (String) -> Unit,
    prefs: AppPrefs
) {
    // GamesScreen and GamesScreenBody take the same six parameters, so this wrapper differs from
    // gamesScreenLambda only in the composable it calls.
    GamesScreenBody(client, modifier, function, pair, function1, prefs)
}
