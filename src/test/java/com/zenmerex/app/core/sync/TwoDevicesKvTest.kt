package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanStore
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One account on two devices: what one writes to the account's KV on the relay stand-in, the other reads; a plan edited
 *  on both at once is refused (409) to the later writer, which merges the relay's copy and writes again. */
@RunWith(RobolectricTestRunner::class)
class TwoDevicesKvTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun stop() = RelayStandIn.stop()

    @Test fun secondDeviceReadsTheFirstsWrite() = runBlocking {
        val base = RelayStandIn.start()
        val secret = Crypto.randomBytes(32)
        val phone = AuthService.loginWithSecret(base, secret)
        val tablet = AuthService.loginWithSecret(base, secret)
        assertNotEquals(phone.token, tablet.token)
        val a = HappierClient(phone, tmp.newFolder("a"), tmp.newFolder("am"))
        val b = HappierClient(tablet, tmp.newFolder("b"), tmp.newFolder("bm"))

        val version = a.kvSet("plans.week", "sealed-blob", -1L)
        assertEquals("sealed-blob" to version, b.kvGet("plans.week"))

        val note = PlanItem.made(PlanType.Task, "Buy milk", now = 1_000L)
        // The client's stores send in the background: wait until nothing waits.
        suspend fun PlanStore.saved(item: PlanItem) { save(item); withTimeout(10_000) { waiting.first { it == 0 } } }
        a.plans.saved(note)
        b.plans.load()
        a.plans.saved(note.copy(title = "Buy oat milk", updatedAt = 2_000L))
        b.plans.saved(b.plans.items.value.getValue(note.id).item.copy(done = true, updatedAt = 2_000L))
        a.plans.load()
        val merged = a.plans.items.value.getValue(note.id).item
        assertEquals("Buy oat milk" to true, merged.title to merged.done)
    }

    /** A chat renamed on one device, then on the other that still holds the old version: the relay refuses the stale
     *  write, the client takes the relay's copy and writes again; both devices then read the later name. */
    @Test fun renameOverAStaleVersionRetries() = runBlocking {
        val base = RelayStandIn.start()
        val secret = Crypto.randomBytes(32)
        val (a, b) = List(2) { HappierClient(AuthService.loginWithSecret(base, secret), tmp.newFolder(), tmp.newFolder()) }
        AuthService.approveLink(a.creds, AuthService.parseLink(RelayStandIn.computerLink())!!)
        a.refreshAll(); b.refreshAll()
        val sid = a.sessions.value.keys.single()
        a.rename(sid, "Отпуск")
        b.rename(sid, "Отпуск в мае")
        assertEquals("Отпуск в мае", a.refreshSession(sid)!!.metadata["name"].str)
    }
}
