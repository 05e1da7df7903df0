package com.zenmerex.app.ui.games

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.AppRun.until
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlay
import com.zenmerex.app.core.games.GamePlayer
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

/** Discussing a game: «Обсудить» asks the game's chat to go over the game, and the chat opens once the ask is queued. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1400dp")
class GamePageTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var client: HappierClient

    @After fun stop() {
        if (::client.isInitialized) client.stop(false)
        RelayStandIn.stop()
    }

    @Test fun discussAsksTheGamesChat() {
        val (sid, id) = runBlocking {
            val (creds, _) = AuthService.createAccount(RelayStandIn.start(), null)
            AuthService.approveLink(creds, AuthService.parseLink(RelayStandIn.computerLink())!!)
            client = HappierClient(creds, tmp.newFolder(), tmp.newFolder())
            client.start()
            client.refreshMachines()
            val sid = until { client.sessions.value.keys.firstOrNull() }
            val machine = client.machines.value.keys.single()
            sid to GamePlay.begin(client, GameKind.Chess, GamePlayer.assistant("$machine/bot", "Бот"), Side.White, chat = sid)
        }
        var opened: String? = null
        compose.setContent { ZenmeRexTheme(ThemeMode.Light, false) { GamePage(client, id, {}, { opened = it }, {}, null, {}) } }
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithText("Обсудить").assertExists() }.isSuccess }
        compose.onNodeWithText("Обсудить").performClick()
        compose.waitUntil(15_000) { opened != null }
        assertEquals(sid, opened)
        // The computer takes the ask from the chat's queue (its answer repeats it): it names this game.
        until {
            runBlocking { client.loadLatest(sid) }
            ChatNormalizer.normalize(client.transcript(sid).value.rows.values.sortedBy { it.seq })
                .filterIsInstance<ChatItem.AgentText>().firstOrNull { id in it.text }
        }
    }
}
