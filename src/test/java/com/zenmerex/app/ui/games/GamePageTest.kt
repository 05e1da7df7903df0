/*
 * Tests GamePage against a real HappierClient connected to RelayStandIn. Each test creates an
 * account and approves the relay computer's link. It then starts a chess game against that
 * machine's bot assistant, tied to the first chat, before composing the page. The page's callbacks
 * are lambdas, so a test can capture the chat id that the page opens. Results are checked both on
 * screen and in the client's game and transcript state, and @After stops the client and the relay.
 */
package com.zenmerex.app.ui.games

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import com.zenmerex.app.AppRun.until
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlay
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.theme.ZenmeRexTheme
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A game's page: its end after a resign; discussing a game (the ask goes to the game's chat, which opens once it is queued). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1400dp")
class GamePageTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var client: HappierClient

    @After fun stop() {
        // Stops the client only if a test created one, and then shuts the relay down in every
        // case.
        if (::client.isInitialized) client.stop(false)
        RelayStandIn.stop()
    }

    /** A chess game against the computer stand-in's assistant, in its chat; gives the chat and the game. */
    private fun gameWithAnAssistant(): Pair<String, String> = runBlocking {
        // The account is created on the relay that start brings up; the second part of the result
        // is not used.
        val (creds, _) = AuthService.createAccount(RelayStandIn.start(), null)
        // Approving the computer's link is what makes its machine and sessions appear for the
        // client.
        AuthService.approveLink(creds, AuthService.parseLink(RelayStandIn.computerLink())!!)
        client = HappierClient(creds, tmp.newFolder(), tmp.newFolder())
        client.start()
        client.refreshMachines()
        // takeIf yields null until the games store has loaded, so until keeps polling until both a
        // session id and the loaded games exist.
        val sid = until { client.sessions.value.keys.firstOrNull()?.takeIf { client.games.loaded.value } }
        // single() fails unless exactly one machine is listed.
        val machine = client.machines.value.keys.single()
        // The assistant's id is the machine id followed by /bot. The game is bound to chat sid,
        // and the pair returned is the chat id and the game id.
        sid to GamePlay.begin(client, GameKind.Chess, GamePlayer.assistant("$machine/bot", "Бот"), Side.White, chat = sid)
    }

    /** Resigning ends the game: the end overlay comes over the page, and a tap on it closes it. */
    @Test fun resignShowsTheEnd() {
        val (_, id) = gameWithAnAssistant()
        compose.setContent { ZenmeRexTheme(ThemeMode.Light, false) { GamePage(client, id, {}, {}, {}, null, {}) } }
        // runCatching turns a missing node into false, so waitUntil keeps polling instead of
        // failing on the first miss.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithText("Сдаться").assertExists() }.isSuccess }
        compose.onNodeWithText("Сдаться").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Закрыть итог")).fetchSemanticsNodes().isNotEmpty() }
        // Sends the click semantics action directly instead of a touch gesture.
        compose.onNodeWithContentDescription("Закрыть итог").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Закрыть итог")).fetchSemanticsNodes().isEmpty() }
        // After the overlay closes, the page itself offers «Ещё партию».
        compose.onNodeWithText("Ещё партию").assertExists()
    }

    /**
     * «Обсудить» must open the game's chat through GamePage's second callback and queue an ask in
     * that chat.
     */
    @Test fun discussAsksTheGamesChat() {
        val (sid, id) = gameWithAnAssistant()
        var opened: String? = null
        compose.setContent { ZenmeRexTheme(ThemeMode.Light, false) { GamePage(client, id, {}, { opened = it }, {}, null, {}) } }
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithText("Обсудить").assertExists() }.isSuccess }
        compose.onNodeWithText("Обсудить").performClick()
        compose.waitUntil(15_000) { opened != null }
        assertEquals(sid, opened)
        // The computer takes the ask from the chat's queue (its answer repeats it): it names this game.
        until {
            // Reloads the newest transcript page on each poll, so rows written by the computer
            // after the click are seen.
            runBlocking { client.loadLatest(sid) }
            // Rows are sorted by seq before normalizing, so items come out in chat order; until
            // ends on the first agent text containing the game id.
            ChatNormalizer.normalize(client.transcript(sid).value.rows.values.sortedBy { it.seq })
                .filterIsInstance<ChatItem.AgentText>().firstOrNull { id in it.text }
        }
    }

    /** Two taps on the board, e2 then e4, play that move in the game. */
    @Test fun moveTappedOnTheBoard() {
        val (_, id) = gameWithAnAssistant()
        compose.setContent { ZenmeRexTheme(ThemeMode.Light, false) { GamePage(client, id, {}, {}, {}, null, {}) } }
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Ваш ход")).fetchSemanticsNodes().isNotEmpty() }
        // x at 4.5/8 of the width is the centre of the fifth column, and y at 6.5/8 then 4.5/8 is
        // the centre of the seventh, then the fifth, row from the top. On an 800-px board that
        // gives (450, 650) and then (450, 450).
        for (row in listOf(6.5f, 4.5f)) compose.onNode(hasContentDescription("Ваш ход")).performTouchInput { click(Offset(width * 4.5f / 8, height * row / 8)) }
        // 12 and 28 match e2 and e4 if squares are numbered rank by rank from a1 (4 + 8·1, 4 +
        // 8·3).
        compose.waitUntil(15_000) { GameView(client.games.items.value[id]!!.item).replay.played.firstOrNull()?.path == listOf(12, 28) }
    }
}
