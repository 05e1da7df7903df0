package com.zenmerex.app.phone

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.zenmerex.app.AppRun
import com.zenmerex.app.core.crypto.AccountKeys
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A phone action an agent asks for in a chat: the runner asks the owner in a notification, runs it on the tap and answers the agent. */
@RunWith(RobolectricTestRunner::class)
class PhoneActionsTest {
    companion object {
        lateinit var relay: String
        @BeforeClass @JvmStatic fun hosts() { relay = RelayStandIn.start() }
        @AfterClass @JvmStatic fun stop() = RelayStandIn.stop()
    }

    @get:Rule val startup = AppRun.startup

    @Test fun callAskedByTheAgentRunsFromTheNotification() {
        val app = AppRun.app
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val dialer = ComponentName("dialer.app", "dialer.app.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(dialer)
            addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        }
        val sid = AppRun.signedInWithChat(relay)
        val client = app.container.client.value!!
        // The agent's request, as a row of its chat, once the live link that brings it is up.
        runBlocking {
            withTimeout(10_000) { client.connection.first { it == ConnState.Connected } }
            val session = Http.request("GET", "$relay/v1/sessions", client.creds.token)["sessions"].arr!!.single { it["id"].str == sid }
            val cipher = AccountKeys(client.creds.machineKey).cipherFor(session["dataEncryptionKey"].str)!!
            val data = jsonOf("type" to PhoneActions.EVENT, "v" to 1, "by" to "agent", "id" to "call-1", "action" to "call",
                "params" to jsonOf("number" to "+79161234567", "name" to "Мама"))
            val row = jsonOf("role" to "agent", "content" to jsonOf("type" to "event", "data" to data))
            Http.request("POST", "$relay/v1/sessions/$sid/messages", client.creds.token,
                jsonOf("content" to jsonOf("t" to "encrypted", "c" to cipher.encrypt(row)), "localId" to "ask-call"))
        }
        // A call never runs unasked: the notification asks, with the request's own verb.
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val ask = AppRun.until {
            shadowOf(Looper.getMainLooper()).idle()
            manager.allNotifications.firstOrNull { n -> n.actions?.any { it.title == "Позвонить" } == true }
        }
        assertTrue(NotificationCompat.getExtras(ask)!!.getCharSequence(NotificationCompat.EXTRA_TEXT)!!.contains("Мама"))
        val tap = shadowOf(ask.actions.single { it.title == "Позвонить" }.actionIntent).savedIntent
        Robolectric.buildActivity(PhoneActionActivity::class.java, tap).create()
        val dial = AppRun.until { shadowOf(Looper.getMainLooper()).idle(); shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("+79161234567", dial.data!!.schemeSpecificPart)
        // Without the call permission the number is only dialled; the agent hears that from the chat.
        val result = AppRun.until { runBlocking { PhoneActions.results(client.latestRows(sid, 30))["call-1"] } }
        assertEquals(PhoneActions.Status.Opened, result.status)
    }
}
