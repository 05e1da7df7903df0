package com.zenmerex.app.notify

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.people.boundAccount
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's notifier and link service after sign-in, against the relay and computer stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AgentNotifierTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()
    @get:Rule val rules = AppRun.withStartup(compose)
    private val app get() = AppRun.app
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    @get:Rule val tmp = TemporaryFolder()

    private fun textOf(n: android.app.Notification) = NotificationCompat.getExtras(n)?.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString().orEmpty()

    /** Signs in with the computer's chat, notifications allowed. */
    private fun signedIn(): String {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return AppRun.signedInWithChat(relay.url)
    }

    /** A finished turn's notification goes once its chat is shown in the app (ZenmeRexApp's ForegroundChat hook). */
    @Test fun notificationGoesWhenItsChatIsShown() {
        val sid = signedIn()
        val client = app.container.client.value!!
        // The agent's answer is its row on the computer, pushed over the live link; the notifier tells the finished turn.
        val standIn = RelayStandIn.current!!
        val account = standIn.store.byToken(client.creds.token)!!.first
        val answer = jsonOf("role" to "agent", "content" to jsonOf("type" to "text", "text" to "готово"))
        val sealed = jsonOf("t" to "encrypted", "c" to client.sessions.value[sid]!!.cipher!!.encrypt(answer))
        standIn.messageAdded(account, sid, standIn.store.addMessage(account, sid, sealed, null), null)
        runBlocking { AgentNotifier.active!!.notifyDone(AgentEvent.Done(client.sessions.value[sid]!!, failed = false)) }
        val id = AgentNotifier.notificationId(sid, "done")
        AppRun.until { manager.getNotification(id) }
        val open = Intent(AgentNotifier.ACTION_OPEN_SESSION).setClass(app, MainActivity::class.java).putExtra(AgentNotifier.EXTRA_SESSION_ID, sid)
        ActivityScenario.launch<MainActivity>(open).use { compose.waitUntil(20_000) { manager.getNotification(id) == null } }
    }

    /** The agent asks for a permission: «Разрешить» in its notification answers the computer through the receiver,
     *  and the request's notification goes. */
    @Test fun permissionAllowedFromTheNotification() {
        val sid = signedIn()
        val client = app.container.client.value!!
        val standIn = RelayStandIn.current!!
        val account = standIn.store.byToken(client.creds.token)!!.first
        account.sessions[sid]!!.apply {
            val ask = jsonOf("requests" to jsonOf("r1" to jsonOf("tool" to "Bash", "arguments" to jsonOf("command" to "ls"), "createdAt" to 5)))
            agentState = JsonPrimitive(client.sessions.value[sid]!!.cipher!!.encrypt(ask))
            agentStateVersion++
        }
        standIn.changed(account, null, jsonOf("t" to "update-session", "id" to sid))
        val id = AgentNotifier.notificationId(sid, "r1")
        val ask = AppRun.until { manager.getNotification(id) }
        app.sendBroadcast(shadowOf(ask.actions.single { it.title == "Разрешить" }.actionIntent).savedIntent)
        AppRun.until { (manager.getNotification(id) == null).takeIf { it } }
    }

    /** A reply typed in a notification reaches the agent through the receiver; its answer comes back as a notification
     *  with an inline reply of its own. */
    @Test fun replyFromNotificationAndTheAnswerIsNotified() {
        val sid = signedIn()
        app.sendBroadcast(
            Intent(app, NotificationActionReceiver::class.java).setAction(AgentNotifier.ACTION_REPLY)
                .putExtra(AgentNotifier.EXTRA_SESSION_ID, sid).putExtra(AgentNotifier.EXTRA_TEXT, "как дела"),
        )
        val done = AppRun.until { manager.allNotifications.firstOrNull { textOf(it).contains("Получил: «как дела»") } }
        assertTrue(done.actions.any { it.remoteInputs?.isNotEmpty() == true })
    }

    /** A friend's message is told as a conversation (its chat's shortcut); the answer typed into it reaches the friend. */
    @Test fun friendsMessageAnsweredFromItsNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppRun.signedIn(relay.url)
        val me = app.container.client.value!!
        val karl = HappierClient(boundAccount(relay.url), tmp.newFolder(), tmp.newFolder())
        val sid = runBlocking {
            me.loadProfile(); karl.loadProfile(); karl.setName("Карл")
            me.addFriend(karl.me.value!!.id); karl.addFriend(me.me.value!!.id)
            karl.peopleChat(karl.friends().first())
        }
        runBlocking { me.refreshSession(sid) }
        AppRun.until { AgentNotifier.active!!.watcher.baseline?.get(sid) }
        runBlocking { karl.sendPeopleMessage(sid, me.me.value!!.id, "Привет", null, emptyList(), null, null) }
        val told = AppRun.until { manager.getNotification(AgentNotifier.notificationId(sid, "message")) }
        assertNotNull(told.shortcutId)
        val reply = told.actions.single { it.remoteInputs?.isNotEmpty() == true }
        val typed = shadowOf(reply.actionIntent).savedIntent.also {
            android.app.RemoteInput.addResultsToIntent(reply.remoteInputs, it, Bundle().apply { putCharSequence(AgentNotifier.EXTRA_TEXT, "И тебе") })
        }
        app.sendBroadcast(typed)
        AppRun.until {
            runBlocking { karl.loadLatest(sid) }
            People.messages(karl.transcript(sid).value.rows.values, karl.me.value!!.id).any { it.text == "И тебе" }.takeIf { it }
        }
    }

    /** An assistant made on the computer gets its launcher shortcut beside the call shortcut, as the notifier follows the chats. */
    @Test fun assistantsGetShortcuts() {
        val chat = AppRun.signedInWithChat(relay.url)
        val client = app.container.client.value!!
        val sid = runBlocking { client.createAssistant(client.sessions.value[chat]!!.machineId!!, "Тоша", "", "claude", null, null, null, Assistants.MemoryMode.Own) {} }
        val ids = AppRun.until { ShortcutManagerCompat.getDynamicShortcuts(app).map { it.id }.takeIf { it.size == 2 } }
        assertEquals(setOf("call-assistant", AssistantNotification.shortcutId(sid)), ids.toSet())
    }

    /** The background link setting starts the foreground link service, which tells the link's state; off stops it. */
    @Test fun backgroundLinkFollowsTheSetting() {
        AppRun.signedIn(relay.url)
        app.container.prefs.backgroundLink = true
        app.container.syncBackgroundService()
        assertEquals(AgentLinkService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(AgentLinkService::class.java).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("ZenmeRex на связи", NotificationCompat.getExtras(shown)!!.getCharSequence(NotificationCompat.EXTRA_TITLE))
        app.container.prefs.backgroundLink = false
        app.container.syncBackgroundService()
        assertEquals(AgentLinkService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
