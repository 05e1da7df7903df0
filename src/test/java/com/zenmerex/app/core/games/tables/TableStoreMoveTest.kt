package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.kv.MemoryKv
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A table's move flow through TableStore: the table's rules take a legal move, refuse an illegal one, and the sealed table reaches the account's KV. */
class TableStoreMoveTest {
    private val key = ByteArray(32) { it.toByte() }
    private fun store(kv: MemoryKv) = TableStore(
        kv, { AccountScoped.seal(it, key, AccountScoped.KIND_GAME_ITEM) }, { AccountScoped.open(it, key, AccountScoped.KIND_GAME_ITEM) ?: JsonNull },
    )

    @Test fun aMoveIsCheckedByTheTableRulesAndKeptInTheAccount() = runBlocking {
        val kv = MemoryKv()
        val tables = store(kv)
        val seats = listOf(ServerTables.seat("human", host = true, name = "Я"), ServerTables.seat("human", name = "Друг"))
        tables.create(TableItem.new("t1", TableRules.Kind.Chess, seats, TableLinks.SERVER, now = 1L)!!)
        assertTrue(tables.change("t1") { it.act(0, "e2e4", 0, 2L) } is TableItem.Change.Done)
        assertEquals(TableItem.Change.Refused("illegal_move"), tables.change("t1") { it.act(1, "e7e4", 1, 3L) })
        assertEquals(TableItem.Change.Refused("not_your_turn"), tables.change("t1") { it.act(0, "d2d4", 1, 3L) })
        assertTrue(tables.send("t1"))
        // Another device of the account reads the sealed table back with the one move played.
        val read = store(kv).also { it.load() }.table("t1")!!
        assertEquals(listOf("e2e4"), read.log.map { it.a })
    }
}
