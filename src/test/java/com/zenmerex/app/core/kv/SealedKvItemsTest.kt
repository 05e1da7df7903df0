package com.zenmerex.app.core.kv

import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanStore
import com.zenmerex.app.core.plans.PlanType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SealedKvItemsTest {
    /** The account's key-value space as the relay keeps it: versioned rows, a write over a stale version refused with the rows as they are. */
    private class RelayKv : AccountKv {
        val rows = linkedMapOf<String, KvRow>()
        override suspend fun list(prefix: String) = synchronized(rows) { rows.values.filter { it.key.startsWith(prefix) } }
        override suspend fun mutate(mutations: List<KvMutation>): KvWrite = synchronized(rows) {
            val stale = mutations.filter { (rows[it.key]?.version ?: -1L) != it.version }
            if (stale.isNotEmpty()) return KvWrite.Conflict(stale.mapNotNull { rows[it.key] })
            KvWrite.Written(mutations.associate { m ->
                val v = m.version + 1
                rows[m.key] = KvRow(m.key, m.value ?: "", v)
                m.key to v
            })
        }
    }

    private val machineKey = ByteArray(32) { (it * 3).toByte() }
    private fun device(kv: AccountKv) = PlanStore(
        kv, { AccountScoped.seal(it, machineKey, AccountScoped.KIND_PLAN_ITEM) },
        { AccountScoped.open(it, machineKey, AccountScoped.KIND_PLAN_ITEM) },
    )

    /** What one device writes is sealed in the relay and read by another; edits made on both at once are merged, not lost. */
    @Test fun sealedWritesAreReadAndMerged() = runBlocking {
        val kv = RelayKv()
        val phone = device(kv)
        val tablet = device(kv)
        val note = PlanItem.made(PlanType.Task, "Buy milk", text = "2 l", now = 1_000L)
        phone.save(note)
        val stored = kv.rows.getValue(PlanStore.key(note.id)).value
        assertFalse("the relay sees no plain text", stored.contains("Buy milk"))

        tablet.load()
        assertEquals("Buy milk", tablet.items.value.getValue(note.id).item.title)

        phone.save(note.copy(title = "Buy oat milk", updatedAt = 2_000L))
        tablet.save(tablet.items.value.getValue(note.id).item.copy(done = true, updatedAt = 2_000L))

        phone.load()
        val merged = phone.items.value.getValue(note.id).item
        assertEquals("Buy oat milk", merged.title)
        assertTrue(merged.done)
    }
}
