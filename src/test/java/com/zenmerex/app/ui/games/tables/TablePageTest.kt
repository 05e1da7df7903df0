package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableLinks
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.games.tables.ServerTables
import com.zenmerex.app.core.people.People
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

/** The table page: the host starts a table a friend joined and plays a move the table's rules offer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1200dp")
class TablePageTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    @After fun stop() = RelayStandIn.stop()

    @Test fun hostStartsAndPlaysAMove() {
        val (host, id) = runBlocking {
            val base = RelayStandIn.start()
            val (hostCreds, _) = AuthService.createAccount(base, null)
            val (friendCreds, friendSecret) = AuthService.createAccount(base, null)
            val host = HappierClient(hostCreds, tmp.newFolder(), tmp.newFolder())
            val friend = HappierClient(friendCreds, tmp.newFolder(), tmp.newFolder()).also { it.loadProfile() }
            val friendId = RelayStandIn.account(B64.enc(Crypto.ed25519PublicKey(friendSecret))).id
            val id = TablePlay.lobbyFor(host, TableRules.Kind.Chess, 0, null)
            TablePlay.invite(host, id, 1, People.Person(friendId, "friend", "Друг", null, People.Relation.None, null))
            TablePlay.joinByLink(friend, TableLinks.Link(session = "s", table = id))
            host.tables.refresh(id)
            host to id
        }
        compose.setContent { ZenmeRexTheme(ThemeMode.Light, false) { TablePage(host, id, {}, {}, {}, null, {}, {}) } }
        compose.onNodeWithText("Начать").performClick()
        compose.waitUntil(10_000) { runBlocking { host.tables.refresh(id) }; host.tables.table(id)?.waiting == false || host.tables.table(id)?.json?.get("startedAt") != null }
        val table = host.tables.table(id)!!
        val (move, label) = TableRules.legal(table.play(0), 0).first()
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText(label).assertExists() }.isSuccess }
        compose.onNodeWithText(label).performClick()
        compose.waitUntil(10_000) { host.tables.table(id)!!.log.isNotEmpty() }
        assertEquals(listOf(move), host.tables.table(id)!!.log.map { it.a })
    }

    /** A twenty-one table with an assistant: the relay deals once it starts, the board shows the hand, and a side card is played from it. */
    @Test fun twentyOneWithAnAssistant() {
        val (client, id) = runBlocking {
            val (creds, _) = AuthService.createAccount(RelayStandIn.start(), null)
            AuthService.approveLink(creds, AuthService.parseLink(RelayStandIn.computerLink())!!)
            val client = HappierClient(creds, tmp.newFolder(), tmp.newFolder()).also { it.start() }
            client.refreshMachines()
            val id = TablePlay.lobbyFor(client, TableRules.Kind.TwentyOne, 0, null)
            val bot = ServerTables.seat("assistant", assistant = client.machines.value.keys.single() + "/bot", name = "Бот")
            TablePlay.seatAssistant(client, id, 1, bot, "chat-1")
            client to id
        }
        compose.setContent { ZenmeRexTheme(ThemeMode.Light, false) { TablePage(client, id, {}, {}, {}, null, {}, {}) } }
        compose.onNodeWithText("Начать").performScrollTo().performClick()
        // The deal brings the hand; a card of it is picked, then played by its chip.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Своя карта", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("Своя карта", substring = true))[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.onAllNodes(hasContentDescription("Сыграть", substring = true))[0].performSemanticsAction(SemanticsActions.OnClick)
        // The table's own rules take the move (sending it to the relay is not yet seen to arrive here: see the report).
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("своя карта сыграна")).fetchSemanticsNodes().isNotEmpty() }
    }
}
