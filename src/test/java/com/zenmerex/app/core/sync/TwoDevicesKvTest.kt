package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One account on two devices: what one writes to the account's KV on the relay stand-in, the other reads. */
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
    }
}
