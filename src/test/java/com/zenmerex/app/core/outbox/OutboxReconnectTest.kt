package com.zenmerex.app.core.outbox

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.MainActivity
import com.zenmerex.app.ui.chat.COMPOSER_TAG
import com.zenmerex.app.ui.chat.SEND_TAG
import com.zenmerex.stubs.relay.RelayStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The outgoing queue across a dropped link, from a chat opened in the app. */
@RunWith(RobolectricTestRunner::class)
class OutboxReconnectTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val relay = AppRun.Relay()
    @get:Rule val rules = AppRun.withStartup(compose)

    /** A message sent while the relay's link is down is kept with its reason; once the link is back it goes out at once. */
    @Test fun sentWhileDownGoesOutWhenTheLinkIsBack() {
        val sid = AppRun.signedInWithChat(relay.url)
        val open = Intent(AppRun.app, MainActivity::class.java).setAction("com.zenmerex.app.OPEN_SESSION").putExtra("sessionId", sid)
        ActivityScenario.launch<MainActivity>(open).use {
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag(COMPOSER_TAG)).fetchSemanticsNodes().isNotEmpty() }
            RelayStandIn.current!!.link(up = false)
            compose.onNodeWithTag(COMPOSER_TAG).performTextInput("пока нет связи")
            compose.onNodeWithTag(SEND_TAG).performClick()
            val outbox = AppRun.app.container.outbox.value!!
            AppRun.until { outbox.items.value.singleOrNull()?.error?.takeIf { it == "Нет связи с сервером" } }
            // The relay is back and the phone's network with it: the app's network watch redials and nudges the queue.
            RelayStandIn.current!!.link(up = true)
            val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
            val callbacks = shadowOf(AppRun.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            for (id in 1..2) callbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(id), validated) }
            AppRun.until { outbox.items.value.isEmpty().takeIf { it } }
        }
    }
}
