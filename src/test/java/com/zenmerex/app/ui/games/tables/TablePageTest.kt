package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.zenmerex.app.AppRun.until
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.games.GameSounds
import com.zenmerex.app.core.games.tables.Durak
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableLinks
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.games.tables.ServerTables
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.serverTablesGet
import com.zenmerex.app.ui.games.HeardTrack
import com.zenmerex.app.ui.theme.ZenmeRexTheme
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.games.tables.TableView
import kotlinx.serialization.json.jsonObject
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
    private val started = mutableListOf<HappierClient>()
    @After fun stop() { started.forEach { it.stop(false) }; RelayStandIn.stop() }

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

    /** A table of [kind] with an assistant at the second place (the table's chat is the computer's), on screen, started. */
    private fun startedWithAnAssistant(kind: TableRules.Kind, onOpen: (String) -> Unit = {}): Pair<HappierClient, String> {
        val (client, id) = runBlocking {
            val (creds, _) = AuthService.createAccount(RelayStandIn.start(), null)
            AuthService.approveLink(creds, AuthService.parseLink(RelayStandIn.computerLink())!!)
            val client = HappierClient(creds, tmp.newFolder(), tmp.newFolder()).also { it.start(); started += it }
            client.refreshMachines()
            val id = TablePlay.lobbyFor(client, kind, 0, null)
            val bot = ServerTables.seat("assistant", assistant = client.machines.value.keys.single() + "/bot", name = "Бот")
            TablePlay.seatAssistant(client, id, 1, bot, until { client.sessions.value.keys.firstOrNull() })
            client to id
        }
        compose.setContent { ZenmeRexTheme(ThemeMode.Light, false) { TablePage(client, id, {}, onOpen, {}, null, {}, {}) } }
        compose.onNodeWithText("Начать").performScrollTo().performClick()
        return client to id
    }

    /** Waits for the relay's own record of the table to hold a move of the player's (seat 0) that [move] takes. */
    private fun relayHolds(client: HappierClient, id: String, move: (String) -> Boolean) = compose.waitUntil(20_000) {
        TableItem.from(runBlocking { client.serverTablesGet("/v1/zenmerex/tables/$id") }.jsonObject["table"])!!.log.any { it.s == 0 && it.a?.let(move) == true }
    }

    /** A twenty-one table with an assistant: the relay deals once it starts, the board shows the hand, and a side card played from it reaches the relay;
     *  the cards laid on the open table are heard as the card sound. */
    @Test @Config(shadows = [HeardTrack::class]) fun twentyOneWithAnAssistant() {
        val (client, id) = startedWithAnAssistant(TableRules.Kind.TwentyOne)
        // The deal brings the hand; a card of it is picked, then played by its chip.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Своя карта", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("Своя карта", substring = true))[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.onAllNodes(hasContentDescription("Сыграть", substring = true))[0].performSemanticsAction(SemanticsActions.OnClick)
        relayHolds(client, id) { it.startsWith("play:") }
        compose.waitUntil(20_000) { HeardTrack.shorts > 0 }
        assertEquals(0, HeardTrack.shorts % GameSounds.pcm(GameSounds.Kind.Card).size)
    }

    /** A Durak table with an assistant: each of the player's turns plays its first move on the board (a picked card laid
     *  on its slot, or the move's chip), and an assistant's card that can be covered is covered by a raised card tapped
     *  again; that beat reaches the relay, and once a bout is over and the player leads, its cards have gone off the
     *  table once («Бито» is gone) and the board is idle. */
    @Test fun durakWithAnAssistant() {
        val (client, id) = startedWithAnAssistant(TableRules.Kind.Durak)
        fun card(c: String, raised: String = "") = compose.onNode(hasContentDescription(TableCards.cardText(c) + raised) and hasClickAction())
        var covered = false
        while (true) {
            compose.waitUntil(30_000) { client.tables.table(id)?.let { TableView(it).myTurn } == true }
            val view = TableView(client.tables.table(id)!!)
            if (covered && view.phase == "lead") break
            val n = view.table.log.size
            val beat = view.playable.firstOrNull { view.beatTargets(it).isNotEmpty() }
            if (beat != null) {
                card(beat).performSemanticsAction(SemanticsActions.OnClick)
                card(beat, ", выбрана").performSemanticsAction(SemanticsActions.OnClick)
                covered = true
            } else {
                val (move, label) = TableRules.legal(view.table.play(0), 0).first()
                val c = move.substringAfter(':').takeIf(TableCards::isCard)
                if (c == null) compose.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()
                else {
                    card(c).performSemanticsAction(SemanticsActions.OnClick)
                    compose.onNode(hasContentDescription("Зайти с", true) or hasContentDescription("Подкинуть", true))
                        .performSemanticsAction(SemanticsActions.OnClick)
                }
            }
            compose.waitUntil(30_000) { client.tables.table(id)!!.log.size > n }
        }
        relayHolds(client, id) { it.startsWith("beat:") }
        // The felt's «Бито» chip alone: an assistant's «Бито» line is a bubble, which a tap opens.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Бито") and !hasClickAction()).fetchSemanticsNodes().isEmpty() }
    }

    /** An assistant's move at the table comes with its words as the table's rules read the move, shown in its seat's bubble. */
    @Test fun assistantsMoveIsSaid() {
        val (client, id) = startedWithAnAssistant(TableRules.Kind.Durak)
        fun table() = client.tables.table(id)!!
        compose.waitUntil(30_000) { client.tables.table(id)?.let { t -> TableView(t).myTurn || t.log.any { it.s == 1 } } == true }
        if (table().log.none { it.s == 1 }) compose.onNode(hasText(TableRules.legal(table().play(0), 0).first().second) and hasClickAction()).performScrollTo().performClick()
        compose.waitUntil(30_000) { table().log.any { it.s == 1 } }
        val said = TableRules.durakText(Durak.read(table().log.last { it.s == 1 }.a!!)!!)
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(said) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Discussing a table: «Обсудить» asks the table's chat to go over the game and opens it; the computer's answer names the table. */
    @Test fun discussAsksTheTablesChat() {
        var opened: String? = null
        val (client, id) = startedWithAnAssistant(TableRules.Kind.TwentyOne) { opened = it }
        // The start lays the player's moves above «Обсудить»: scrolled to before they come, it is pushed off the screen and the click lost.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Ваш ход").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Обсудить").performScrollTo().performClick()
        compose.waitUntil(30_000) { opened != null }
        val sid = client.tables.table(id)!!.chat!!
        assertEquals(sid, opened)
        compose.waitUntil(20_000) {
            runBlocking { client.loadLatest(sid) }
            ChatNormalizer.normalize(client.transcript(sid).value.rows.values.sortedBy { it.seq }).any { it is ChatItem.AgentText && id in it.text }
        }
    }
}
