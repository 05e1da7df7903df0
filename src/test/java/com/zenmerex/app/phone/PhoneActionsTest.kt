package com.zenmerex.app.phone

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.zenmerex.app.AppRun
import com.zenmerex.app.core.crypto.AccountKeys
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A phone action an agent asks for in a chat, run by the app's PhoneActionRunner after sign-in. */
@RunWith(RobolectricTestRunner::class)
class PhoneActionsTest {
    companion object {
        lateinit var relay: String
        @BeforeClass @JvmStatic fun hosts() { relay = RelayStandIn.start() }
        @AfterClass @JvmStatic fun stop() = RelayStandIn.stop()
    }

    @get:Rule val startup = AppRun.startup

    /** A call is asked first: the notification's button dials through PhoneActionActivity while PhoneActionService
     *  holds the phone awake, and the outcome goes back to the agent's chat. */
    @Test fun callRunsOnConsentAndIsAnswered() {
        val app = AppRun.app
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val dialer = ComponentName("dialer.app", "dialer.app.Main")
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(dialer)
            addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        }
        val sid = AppRun.signedInWithChat(relay)
        val client = app.container.client.value!!
        // The request is the agent's row on the computer, pushed over the app's live link.
        val session = runBlocking { Http.request("GET", "$relay/v1/sessions", client.creds.token)["sessions"].arr!!.single() }
        val cipher = AccountKeys(client.creds.machineKey).cipherFor(session["dataEncryptionKey"].str)!!
        val ask = jsonOf("role" to "agent", "content" to jsonOf("type" to "event", "data" to jsonOf(
            "type" to PhoneActions.EVENT, "v" to 1, "by" to "agent", "id" to "call-1", "action" to "call",
            "params" to jsonOf("number" to "+79161234567", "name" to "Мама"))))
        val standIn = RelayStandIn.current!!
        val account = standIn.store.byToken(client.creds.token)!!.first
        standIn.messageAdded(account, sid, standIn.store.addMessage(account, sid, jsonOf("t" to "encrypted", "c" to cipher.encrypt(ask)), null), null)

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val note = AppRun.until { manager.allNotifications.firstOrNull { it.actions?.firstOrNull()?.title == "Позвонить" } }
        val tap = Robolectric.buildActivity(PhoneActionActivity::class.java, shadowOf(note.actions[0].actionIntent).savedIntent).create()
        assertEquals(Intent.ACTION_DIAL, shadowOf(tap.get()).nextStartedActivity.action)
        assertEquals(PhoneActionService::class.java.name, shadowOf(app).allStartedServices.last().component!!.className)
        val answer = AppRun.until { PhoneActions.results(runBlocking { client.latestRows(sid, 30) })["call-1"] }
        assertEquals(PhoneActions.Status.Opened, answer.status)
    }
}
