package com.zenmerex.app.core.games

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A chess game against an assistant: the player's move checked by the rules, the assistant's move played on the computer. */
@RunWith(RobolectricTestRunner::class)
class GamePlayAssistantTest {
    @get:Rule val tmp = TemporaryFolder()
    @After fun stop() = RelayStandIn.stop()

    @Test fun theComputerAnswersThePlayersMove() = runBlocking {
        val base = RelayStandIn.start()
        val (creds, _) = AuthService.createAccount(base, null)
        assertEquals(AuthService.ApproveResult.Approved,
            AuthService.approveLink(creds, AuthService.parseLink(RelayStandIn.computerLink())!!))
        val client = HappierClient(creds, tmp.newFolder(), tmp.newFolder())
        client.start()
        client.refreshMachines()
        val machine = client.machines.value.keys.single()
        // The start's first read of the games ends before one is begun, so it cannot drop it.
        withTimeout(20_000) { while (!client.games.loaded.value) delay(50) }

        val id = GamePlay.begin(client, GameKind.Chess, GamePlayer.assistant("$machine/bot", "Бот"), Side.White)
        assertEquals(GameChange.Refused("illegal_move"),
            GamePlay.change(client, id) { it.play(Side.White, "e2e5", it.moves.size, System.currentTimeMillis()) })
        assertTrue(GamePlay.change(client, id) { it.play(Side.White, "e2e4", it.moves.size, System.currentTimeMillis()) } is GameChange.Done)
        // The computer's answer comes back through the account's KV.
        withTimeout(15_000) {
            while ((client.games.game(id)?.moves?.size ?: 0) < 2) { delay(200); client.games.load() }
        }
        val game = client.games.game(id)!!
        assertEquals("e2e4", game.moves[0].m)
        assertEquals(Side.White, game.replay().last.turn)
    }
}
