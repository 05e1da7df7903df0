package com.zenmerex.app.ui.games

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlay
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The games hub: a game resigned against an assistant shows in the score and among the past games. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1400dp")
class GamesHubTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var client: HappierClient

    @After fun stop() {
        if (::client.isInitialized) client.stop(false)
        RelayStandIn.stop()
    }

    @Test fun pastGameAndScoreAreShown() {
        runBlocking {
            val (creds, _) = AuthService.createAccount(RelayStandIn.start(), null)
            AuthService.approveLink(creds, AuthService.parseLink(RelayStandIn.computerLink())!!)
            client = HappierClient(creds, tmp.newFolder(), tmp.newFolder())
            client.start()
            client.refreshMachines()
            val machine = client.machines.value.keys.single()
            val id = GamePlay.begin(client, GameKind.Chess, GamePlayer.assistant("$machine/bot", "Бот"), Side.White)
            GamePlay.change(client, id) { it.resign(Side.White, System.currentTimeMillis()) }
        }
        compose.setContent { GamesScreen(client) }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Прошлые")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Все · 1")).assertExists()
        compose.onNode(hasText("Счёт")).assertExists()
    }
}
