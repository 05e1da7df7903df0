package com.zenmerex.app.core.auth

import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A second device joins an account against the relay stand-in: by the app link, and by the QR code. */
@RunWith(RobolectricTestRunner::class)
class LinkAndPairingTest {
    @After fun stop() = RelayStandIn.stop()

    /** The new device shows a link; the signed-in one approves it once; the new device gets the account key. */
    @Test fun appLinkSignIn() = runBlocking {
        val base = RelayStandIn.start()
        val (creds, _) = AuthService.createAccount(base, RelayStandIn.invite())
        val request = AuthService.AppLinkRequest(base)
        request.register()
        val target = AuthService.parseLink(request.deepLink)!!

        assertEquals(AuthService.ApproveResult.Approved, AuthService.approveLink(creds, target))
        assertEquals(AuthService.ApproveResult.AlreadyUsed, AuthService.approveLink(creds, target))
        val joined = withTimeout(15_000) { request.await(15_000) }!!
        assertArrayEquals(creds.machineKey, joined.machineKey)
        assertEquals("app", joined.method)
    }

    /** The signed-in device shows a QR; the new one asks, its proof checks out, approval hands it a sealed token. */
    @Test fun qrPairing() = runBlocking {
        val base = RelayStandIn.start()
        val (creds, _) = AuthService.createAccount(base, null)
        val offer = DevicePairing.Offer(creds)
        val invite = offer.start()
        val joining = async(Dispatchers.Default) { DevicePairing.NewDevice(DevicePairing.parse(invite.link())!!, "Tablet").run {} }

        var status: ContourPairing.Status = ContourPairing.Status.Waiting
        withTimeout(15_000) { while (status !is ContourPairing.Status.Requested) { delay(100); status = offer.status(invite) } }
        val request = DevicePairing.check(invite, status as ContourPairing.Status.Requested)
        assertTrue(request is DevicePairing.Request.Genuine)
        assertEquals("Tablet", (request as DevicePairing.Request.Genuine).name)
        offer.approve(invite, request)

        val joined = withTimeout(15_000) { joining.await() }!!
        assertArrayEquals(creds.machineKey, joined.machineKey)
        assertTrue(ContourPairing.devices(creds).any { it.viaPairing && it.revokedAt == null })
        assertEquals(ContourPairing.Status.Gone, offer.status(invite))
    }

    /** A QR read while the directory cannot be reached ends in a failed step, not a crash. */
    @Test fun qrJoinWithDirectoryDown() = runBlocking {
        val port = java.net.ServerSocket(0).use { it.localPort }
        val invite = ContourPairing.Invite("node1", "", "", "http://127.0.0.1:$port", "pair", "secret", System.currentTimeMillis() + 60_000)
        val steps = mutableListOf<ContourPairing.PhoneJoin.Step>()
        assertEquals(null, ContourPairing.PhoneJoin(invite, "Phone").run { steps += it })
        assertTrue(steps.last() is ContourPairing.PhoneJoin.Step.Failed)
    }
}
