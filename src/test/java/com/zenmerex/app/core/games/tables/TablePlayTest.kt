package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.games.tableStatus
import com.zenmerex.app.ui.games.tables.tableRefusal
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A card or board table with a friend through TablePlay against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class TablePlayTest {
    @get:Rule val tmp = TemporaryFolder()
    @After fun stop() = RelayStandIn.stop()

    private suspend fun signUp(base: String): Pair<HappierClient, String> {
        val (creds, secret) = AuthService.createAccount(base, null)
        val client = HappierClient(creds, tmp.newFolder(), tmp.newFolder())
        client.loadProfile()
        return client to RelayStandIn.account(B64.enc(Crypto.ed25519PublicKey(secret))).id
    }

    /** Open a lobby, ask a friend by a link, start, play a checked move, leave and close. */
    @Test fun aTableWithAFriend() = runBlocking {
        val base = RelayStandIn.start()
        val (host, _) = signUp(base)
        val (friend, friendId) = signUp(base)
        val id = TablePlay.lobbyFor(host, TableRules.Kind.Chess, 0, null)
        val lobby = TablePlay.tableNow(host, id)!!
        assertTrue(lobby.waiting && lobby.seats[1].pending)
        // The same call again gives the waiting lobby back instead of a second table.
        assertEquals(id, TablePlay.lobbyFor(host, TableRules.Kind.Chess, 0, lobby))

        val asked = People.Person(friendId, "friend", "Друг", null, People.Relation.None, null)
        assertTrue(TablePlay.invite(host, id, 1, asked) is TableItem.Change.Done)
        val entered = TablePlay.joinByLink(friend, TableLinks.Link(session = "s", table = id, secret = TableLinks.newSecret()))
        assertEquals(friendId, (entered as TableItem.Change.Done).table.seats[1].person)

        assertTrue(TablePlay.start(host, id) is TableItem.Change.Done)
        host.tables.refresh(id)
        val moved = TablePlay.change(host, id) { it.act(0, "e2e4", it.log.size, System.currentTimeMillis()) }
        assertTrue(moved is TableItem.Change.Done)
        // The friend's copy has the move; a move made out of turn is refused by the table's rules.
        friend.tables.refresh(id)
        assertEquals(listOf("e2e4"), friend.tables.table(id)!!.log.map { it.a })
        assertEquals(TableItem.Change.Refused("not_your_turn"),
            TablePlay.change(friend, id) { it.act(0, "d2d4", it.log.size, System.currentTimeMillis()) })

        assertTrue(TablePlay.friendMove(friend, friend.tables.table(id)!!, "leave") is TableItem.Change.Done)
        assertTrue(TablePlay.close(host, id) is TableItem.Change.Done)
        // Only the host closes; the relay refuses the friend.
        assertEquals("not_host", (TablePlay.close(friend, id) as TableItem.Change.Refused).code)
    }

    /** The relay's refusals as the table page words them: a place beyond the table's size, a table closed to a
     *  guest whose invite was revoked (gone from its list); a closed table says so. */
    @Test fun refusalsTheTablePageShows() = runBlocking {
        val base = RelayStandIn.start()
        val (host, _) = signUp(base)
        val (friend, friendId) = signUp(base)
        val id = TablePlay.lobbyFor(host, TableRules.Kind.Chess, 0, null)
        fun words(c: TableItem.Change) = tableRefusal((c as TableItem.Change.Refused).code)
        assertEquals("За столом нет свободных мест", words(TablePlay.addPlace(host, id, 2)))

        TablePlay.invite(host, id, 1, People.Person(friendId, "friend", "Друг", null, People.Relation.None, null))
        friend.tables.refresh(id)
        TablePlay.revoke(host, id, 1)
        assertEquals("Такого стола уже нет", words(TablePlay.join(friend, friend.tables.table(id)!!)))
        assertEquals(null, friend.tables.table(id))

        TablePlay.close(host, id)
        val closed = TableView(host.tables.table(id)!!)
        assertEquals(false to "Стол отменён", closed.myTurn to tableStatus(closed))
    }

    /** Moves made while the relay can't be reached wait on disk in order, hold back later moves of the table, and go out on flush. */
    @Test fun movesWaitOfflineAndGoOutInOrder() = runBlocking {
        var online = false
        val sent = mutableListOf<String>()
        val table = TableItem.new("t1", TableRules.Kind.Chess,
            listOf(ServerTables.seat("human", host = true), ServerTables.seat("human")), TableLinks.SERVER, now = 1L)!!
        val waiting = tmp.newFile()
        fun tables() = ServerTables({ error("no get") }, { path, body: JsonElement ->
            if (!online) throw IOException("offline")
            sent += (body as JsonObject)["op"].toString().trim('"')
            JsonObject(mapOf("table" to table.json))
        }, null, null, waiting)
        val first = tables()
        first.apply(JsonObject(table.json))
        first.op("t1", ServerTables.body("act", "a" to "e2e4"))
        online = true
        // A later move of the same table joins the queue instead of overtaking the waiting one.
        first.op("t1", ServerTables.body("say", "text" to "привет"))
        assertEquals(2, first.waiting.value["t1"]!!.size)
        // A restart keeps the queue; flush sends it in order and empties it.
        val second = tables()
        second.flush()
        assertEquals(listOf("act", "say"), sent)
        assertTrue(second.waiting.value.isEmpty())
    }

    /** A table with an assistant whose computer is not online is refused before the relay is asked; with it online, the assistant takes a place. */
    @Test fun anAssistantSeatNeedsItsComputerOnline() = runBlocking {
        val base = RelayStandIn.start()
        val (host, _) = signUp(base)
        val seats = listOf(ServerTables.seat("human", host = true), ServerTables.seat("assistant", assistant = "offline-pc/bot"))
        val refused = runCatching { TablePlay.begin(host, TableRules.Kind.Durak, seats, emptyMap()) }.exceptionOrNull()
        assertTrue(refused is TablePlay.NoComputer)
        host.tables.load()
        assertTrue(host.allTables.value.isEmpty())

        AuthService.approveLink(host.creds, AuthService.parseLink(RelayStandIn.computerLink())!!)
        host.refreshMachines()
        val bot = host.machines.value.keys.single() + "/bot"
        val id = TablePlay.lobbyFor(host, TableRules.Kind.Durak, 0, null)
        val seated = TablePlay.seatAssistant(host, id, 1, ServerTables.seat("assistant", assistant = bot), "chat-1")
        assertTrue("$seated", seated is TableItem.Change.Done)
        assertEquals(bot, TablePlay.tableNow(host, id)!!.seats[1].assistant)
    }
}
