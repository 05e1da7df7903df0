package com.zenmerex.app.core.net

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zenmerex.app.AppRun
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The live link (socket.io on /v1/updates) against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveLinkTest {
    @get:Rule val startup = AppRun.startup
    @After fun stop() = RelayStandIn.stop()

    /** Connected, the link answers a ping and hears what another device of the account changes. */
    @Test fun updatesFromAnotherDevice() = runBlocking {
        val base = RelayStandIn.start()
        val secret = ByteArray(32) { 9 }
        val phone = AuthService.loginWithSecret(base, secret)
        val laptop = AuthService.loginWithSecret(base, secret)
        val link = SocketClient(base, phone.token, Http.client)
        link.connect()
        withTimeout(10_000) { link.state.first { it == ConnState.Connected } }
        assertTrue(link.verifyOrReconnect())

        // Listening before the write: the updates are not replayed.
        val heard = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
            withTimeout(10_000) { link.updates.first { it["body"]["t"].str == "kv-changed" } }
        }
        Http.request("POST", "$base/v1/kv", laptop.token,
            jsonOf("mutations" to listOf(jsonOf("key" to "notes", "value" to "v1", "version" to -1))))
        assertEquals("notes", heard.await()["body"]["keys"].arr?.single().str)
        link.disconnect()
    }

    /** A token the relay does not know ends in AuthFailed, not in endless reconnects. */
    @Test fun unknownTokenIsAuthFailure() = runBlocking {
        val base = RelayStandIn.start()
        val link = SocketClient(base, "not-a-token", Http.client)
        link.connect()
        withTimeout(10_000) { link.state.first { it == ConnState.AuthFailed } }
        link.disconnect()
    }

    /** The phone moves to another usable network: the app's NetworkMonitor redials the signed-in client's link at once. */
    @Test fun networkChangeRedialsTheLink() {
        AppRun.signedIn(RelayStandIn.start())
        val link = AppRun.until { AppRun.app.container.client.value?.socket?.takeIf { it.state.value == ConnState.Connected } }
        val before = link.connection
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        val callbacks = shadowOf(AppRun.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        for (id in 1..2) callbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(id), validated) }
        AppRun.until { link.takeIf { it.connection > before && it.state.value == ConnState.Connected } }
    }

    /** Stopped and started again on the same usable network, the monitor reports that network usable once more. */
    @Test fun restartedMonitorHearsTheSameNetwork() {
        val heard = mutableListOf<Boolean>()
        val monitor = NetworkMonitor(AppRun.app) { heard += it }
        val network = ShadowNetwork.newInstance(7)
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        val connectivity = shadowOf(AppRun.app.getSystemService(ConnectivityManager::class.java))
        for (round in 1..2) {
            monitor.start()
            connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(network, validated) }
            monitor.stop()
        }
        assertEquals(listOf(false, false), heard)
    }

    /** The link goes half-dead (it looks up, the relay answers nothing): a machine call gets no answer, and the link is redialed. */
    @Test fun unansweredCallRedialsAHalfDeadLink() {
        AppRun.signedInWithChat(RelayStandIn.start())
        val client = AppRun.app.container.client.value!!
        val link = AppRun.until { client.socket.takeIf { it.state.value == ConnState.Connected } }
        RelayStandIn.current!!.silent = true
        val before = link.connection
        val call = runCatching { runBlocking { client.machineRpc(client.machines.value.keys.first(), "capabilities.detect", jsonOf(), SocketClient.PING_MS) } }
        assertTrue(call.exceptionOrNull().toString(), call.exceptionOrNull() is NoAnswerException)
        AppRun.until { link.takeIf { it.connection > before && it.state.value == ConnState.Connected } }
    }
}
