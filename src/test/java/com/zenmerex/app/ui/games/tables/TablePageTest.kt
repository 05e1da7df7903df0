package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableLinks
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableRules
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
}
