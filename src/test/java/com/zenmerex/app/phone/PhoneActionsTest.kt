package com.zenmerex.app.phone

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.role.RoleManager
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.AlarmClock
import android.provider.CalendarContract
import com.zenmerex.app.AppRun
import com.zenmerex.app.core.crypto.AccountKeys
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager

/** A phone action an agent asks for in a chat, run by the app's PhoneActionRunner after sign-in. */
@RunWith(RobolectricTestRunner::class)
class PhoneActionsTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    @get:Rule val startup = AppRun.startup

    private val app get() = AppRun.app

    /** Signs in with the computer's chat, whose agent then asks the phone for [action] as request [id]; gives the notification that asks
     *  for consent with its button [button] (none when not given), and the client. */
    private fun agentAsks(id: String, action: String, params: JsonObject, button: String?, sid: String = signIn()): Pair<Notification?, HappierClient> {
        val client = app.container.client.value!!
        // The request is the agent's row on the computer, pushed over the app's live link.
        val session = runBlocking { Http.request("GET", "${relay.url}/v1/sessions", client.creds.token)["sessions"].arr!!.single() }
        val cipher = AccountKeys(client.creds.machineKey).cipherFor(session["dataEncryptionKey"].str)!!
        val ask = jsonOf("role" to "agent", "content" to jsonOf("type" to "event", "data" to jsonOf(
            "type" to PhoneActions.EVENT, "v" to 1, "by" to "agent", "id" to id, "action" to action, "params" to params)))
        val standIn = RelayStandIn.current!!
        val account = standIn.store.byToken(client.creds.token)!!.first
        standIn.messageAdded(account, sid, standIn.store.addMessage(account, sid, jsonOf("t" to "encrypted", "c" to cipher.encrypt(ask)), null), null)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        return button?.let { AppRun.until { manager.allNotifications.firstOrNull { it.actions?.firstOrNull()?.title == button } } } to client
    }

    private fun signIn(): String {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return AppRun.signedInWithChat(relay.url)
    }

    /** The outcome the app wrote back to the agent's chat for request [id]. */
    private fun answer(client: HappierClient, id: String) =
        AppRun.until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); client.sessions.value.keys.firstNotNullOfOrNull { PhoneActions.results(runBlocking { client.latestRows(it, 30) })[id] } }

    /** A call is asked first: the notification's button dials through PhoneActionActivity while PhoneActionService
     *  holds the phone awake, and the outcome goes back to the agent's chat. */
    @Test fun callRunsOnConsentAndIsAnswered() {
        val dialer = ComponentName("dialer.app", "dialer.app.Main")
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(dialer)
            addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        }
        val (note, client) = agentAsks("call-1", "call", jsonOf("number" to "+79161234567", "name" to "Мама"), "Позвонить")
        val tap = Robolectric.buildActivity(PhoneActionActivity::class.java, shadowOf(note!!.actions[0].actionIntent).savedIntent).create()
        assertEquals(Intent.ACTION_DIAL, shadowOf(tap.get()).nextStartedActivity.action)
        assertEquals(PhoneActionService::class.java.name, shadowOf(app).allStartedServices.last().component!!.className)
        assertEquals(PhoneActions.Status.Opened, answer(client, "call-1").status)
    }

    /** The clock's alarm and timer and an app found by its name run from the notification's button with the phone's own
     *  intents; the alarm counts as set once the clock shows it as the next one; each outcome goes back to the chat. */
    @Test fun alarmTimerAndAppRunOnConsent() {
        val pm = shadowOf(app.packageManager)
        handles(pm, "clock.app", AlarmClock.ACTION_SET_ALARM)
        handles(pm, "clock.app", AlarmClock.ACTION_SET_TIMER)
        handles(pm, "maps.app", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER)
        pm.addOrUpdateActivity(ActivityInfo().apply { packageName = "maps.app"; name = "maps.app.Main"; nonLocalizedLabel = "Карты" })
        val sid = signIn()
        fun tap(id: String, action: String, params: JsonObject, button: String): Intent {
            val note = agentAsks(id, action, params, button, sid).first!!
            return shadowOf(Robolectric.buildActivity(PhoneActionActivity::class.java, shadowOf(note.actions[0].actionIntent).savedIntent).create().get()).nextStartedActivity
        }
        val alarm = tap("alarm-1", "alarm", jsonOf("hour" to 7, "minute" to 30), "Поставить")
        assertEquals(7 to 30, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1) to alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        clockSets(alarm)
        val client = app.container.client.value!!
        assertEquals(true, answer(client, "alarm-1").confirmed)
        assertEquals(300, tap("timer-1", "timer", jsonOf("seconds" to 300), "Запустить").getIntExtra(AlarmClock.EXTRA_LENGTH, -1))
        assertEquals(PhoneActions.Status.Done, answer(client, "timer-1").status)
        assertEquals("maps.app", tap("app-1", "app", jsonOf("app" to "карты"), "Открыть").component!!.packageName)
        assertEquals(PhoneActions.Status.Done, answer(client, "app-1").status)
    }

    /** Asked right after a message sent from this phone, with ZenmeRex as the phone's assistant, a timer is set at once, unasked. */
    @Test fun timerAskedFromThisPhoneRunsUnasked() {
        handles(shadowOf(app.packageManager), "clock.app", AlarmClock.ACTION_SET_TIMER)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_ASSISTANT)
        val sid = signIn()
        val client = app.container.client.value!!
        runBlocking { client.enqueue(sid, "Поставь таймер на минуту") }
        AppRun.until { runBlocking { client.latestRows(sid, 30) }.firstOrNull { it.role == "user" } }
        agentAsks("timer-2", "timer", jsonOf("seconds" to 60), null, sid)
        assertEquals(60, AppRun.until { shadowOf(app).nextStartedActivity }.getIntExtra(AlarmClock.EXTRA_LENGTH, -1))
        assertEquals(PhoneActions.Status.Done, answer(client, "timer-2").status)
    }

    /** «Попросить» on the assistant page: 15 s later a trial alarm goes through the runner unasked; once the clock shows
     *  it, the page's line says it was set from the background. */
    @Test fun trialRequestSetsAnAlarm() {
        handles(shadowOf(app.packageManager), "clock.app", AlarmClock.ACTION_SET_ALARM)
        AppRun.signedIn(relay.url)
        RoleProbeService.trial(app)
        val start = shadowOf(app).allStartedServices.last { it.component?.className == RoleProbeService::class.java.name }
        Robolectric.buildService(RoleProbeService::class.java, start).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        clockSets(AppRun.until { shadowOf(app).nextStartedActivity })
        val line = AppRun.until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); RoleProbe.trialLine(app).value }
        assertTrue(line, "поставлен из фона" in line)
    }

    private fun handles(pm: ShadowPackageManager, pkg: String, action: String, category: String = Intent.CATEGORY_DEFAULT) {
        val c = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(c)
        pm.addIntentFilterForActivity(c, IntentFilter(action).apply { addCategory(category) })
    }

    /** A calendar event, once allowed, is written straight into the calendar chosen in the settings; the chat hears it is done. */
    @Test fun calendarEventIsWrittenIntoTheChosenCalendar() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val calendar = Robolectric.setupContentProvider(PhoneCalendar::class.java, CalendarContract.AUTHORITY)
        PhoneIntents.chooseCalendar(app, 7)
        val (note, client) = agentAsks("cal-1", "calendar", jsonOf("title" to "Стоматолог", "start" to 1_900_000_000_000L), "Добавить")
        Robolectric.buildActivity(PhoneActionActivity::class.java, shadowOf(note!!.actions[0].actionIntent).savedIntent).create()
        assertEquals(PhoneActions.Status.Done, answer(client, "cal-1").status)
        assertEquals("Стоматолог", calendar.events.single().getAsString(CalendarContract.Events.TITLE))
    }

    /** An app not on the phone yet leaves the request open: once it is installed, the same button opens it. */
    @Test fun appInstalledAfterAFailedTapOpensOnTheNext() {
        val (note, client) = agentAsks("app-2", "app", jsonOf("app" to "карты"), "Открыть")
        val run = shadowOf(note!!.actions[0].actionIntent).savedIntent
        Robolectric.buildActivity(PhoneActionActivity::class.java, run).create()
        val pm = shadowOf(app.packageManager)
        handles(pm, "maps.app", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER)
        pm.addOrUpdateActivity(ActivityInfo().apply { packageName = "maps.app"; name = "maps.app.Main"; nonLocalizedLabel = "Карты" })
        val again = Robolectric.buildActivity(PhoneActionActivity::class.java, run).create().get()
        assertEquals("maps.app", shadowOf(again).nextStartedActivity?.component?.packageName)
        assertEquals(PhoneActions.Status.Done, answer(client, "app-2").status)
    }
}

/** The clock app takes [set] (SET_ALARM): the phone's next alarm clock is then at its time. */
internal fun clockSets(set: Intent) {
    val at = PhoneActions.nextAlarmAt(PhoneActions.Action.Alarm(set.getIntExtra(AlarmClock.EXTRA_HOUR, -1), set.getIntExtra(AlarmClock.EXTRA_MINUTES, -1), emptyList(), null), System.currentTimeMillis())
    AppRun.app.getSystemService(AlarmManager::class.java).setAlarmClock(AlarmManager.AlarmClockInfo(at, null), PendingIntent.getActivity(AppRun.app, 0, set, PendingIntent.FLAG_IMMUTABLE))
}

/** The phone's calendar app (a device's provider): one writable calendar, №7; events written into it are kept. */
class PhoneCalendar : ContentProvider() {
    val events = mutableListOf<ContentValues>()
    override fun onCreate() = true
    override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
        MatrixCursor(columns).apply { addRow(arrayOf<Any>(7L, "Личный", "me@phone")) }
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, events.apply { add(values!!) }.size.toLong())
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
}
