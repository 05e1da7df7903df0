package com.zenmerex.app.phone

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.AlarmClock
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.service.voice.VoiceInteractionService
import android.speech.IRecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.zenmerex.app.AppRun
import com.zenmerex.app.MainActivity
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone assistant's system entrances as the manifest gives them to the system: the shade tile, the voice service with its session, and the recognizer. */
@RunWith(RobolectricTestRunner::class)
class PhoneEntrancesTest {
    @get:Rule val startup = AppRun.startup

    /** A clock app that takes AlarmClock.ACTION_SET_ALARM, as the role check needs for its test alarm. */
    private fun installClock(app: Context) {
        val clock = ComponentName("clock.app", "clock.app.Main")
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(clock)
            addIntentFilterForActivity(clock, IntentFilter(AlarmClock.ACTION_SET_ALARM).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    private fun bound(action: String, permission: String?) =
        AppRun.app.packageManager.queryIntentServices(Intent(action).setPackage(AppRun.app.packageName), PackageManager.GET_META_DATA)
            .single().serviceInfo.also { assertEquals(permission, it.permission) }

    /** The shade finds the tile; it records being added and removed, and shows the assistant's label. */
    @Test fun quickSettingsTile() {
        val app = AppRun.app
        assertEquals(AssistantTileService::class.java.name, bound(TileService.ACTION_QS_TILE, "android.permission.BIND_QUICK_SETTINGS_TILE").name)
        val tile = Robolectric.buildService(AssistantTileService::class.java).create().get()
        tile.onTileAdded()
        assertEquals(true, AssistantEntrances.tileAdded(app).value)
        tile.onStartListening()
        assertEquals(AssistantEntrances.TILE_LABEL, tile.qsTile.label)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onTileRemoved()
        assertEquals(false, AssistantEntrances.tileAdded(app).value)
    }

    /** Chosen as the digital assistant, the voice service turns the assist intents on; its session opens the assistant in the app. */
    @Test fun voiceServiceAndSession() {
        val app = AppRun.app
        val info = bound(VoiceInteractionService.SERVICE_INTERFACE, "android.permission.BIND_VOICE_INTERACTION")
        assertEquals(ZenmeRexVoiceService::class.java.name, info.name)
        val assist = ComponentName(app, "com.zenmerex.app.phone.AssistIntents")
        val service = Robolectric.buildService(ZenmeRexVoiceService::class.java).create().get()
        service.onReady()
        assertEquals(service, ZenmeRexVoiceService.current)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(assist))

        val session = AssistSession(app)
        shadowOf(session).create()
        session.onPrepareShow(null, 0)
        session.onShow(null, 0)
        val entry = shadowOf(session).lastAssistantActivityIntent
        assertEquals(AssistEntryActivity::class.java.name, entry!!.component!!.className)
        Robolectric.buildActivity(AssistEntryActivity::class.java, entry).create()
        shadowOf(Looper.getMainLooper()).idle()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(PhoneAssistant.ACTION_OPEN, open.action)

        service.onShutdown()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.packageManager.getComponentEnabledSetting(assist))
    }

    /** «Проверить» on the assistant page: 15 s later the role check's service asks the clock for a test alarm, 5 s after
     *  that it saves whether the alarm appeared as the next one, then stops. */
    @Test fun roleCheckSetsATestAlarm() {
        val app = AppRun.app
        installClock(app)
        RoleProbeService.start(app)
        val service = Robolectric.buildService(RoleProbeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals("Проверка роли", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        clockSets(shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(RoleProbe.last(app)!!, "поставлен" in RoleProbe.last(app)!!)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    /** The role check reads the next alarm only after its test alarm's minute has passed: its line says the check came too late. */
    @Test fun lateRoleCheckIsUnverified() {
        val app = AppRun.app
        installClock(app)
        var time = System.currentTimeMillis()
        val probe = RoleProbe(app, now = { time }, appVisible = { false }, nextAlarm = { null })
        val run = probe.start()!!
        time = run.alarm.at + 60_000
        val line = probe.finish(run)
        assertTrue(line, "слишком поздно" in line)
    }

    /** The recognizer the voice service names answers every request with an error: recognition is not offered on the phone. */
    @Test fun recognizerRefuses() {
        assertEquals(AssistRecognizer::class.java.name, bound(RecognitionService.SERVICE_INTERFACE, null).name)
        val errors = mutableListOf<Int>()
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRecognitionListener::class.java)) { _, m, args ->
            if (m.name == "onError") errors += args[0] as Int
            null
        } as IRecognitionListener
        val recognizer = Robolectric.buildService(AssistRecognizer::class.java).create().get()
        val callback = RecognitionService.Callback::class.java.declaredConstructors.single { it.parameterTypes.contentEquals(arrayOf(RecognitionService::class.java, IRecognitionListener::class.java, android.content.AttributionSource::class.java)) }.run {
            isAccessible = true
            newInstance(recognizer, listener, null) as RecognitionService.Callback
        }
        RecognitionService::class.java.getDeclaredMethod("onStartListening", Intent::class.java, RecognitionService.Callback::class.java)
            .apply { isAccessible = true }.invoke(recognizer, Intent(), callback)
        assertEquals(listOf(SpeechRecognizer.ERROR_CLIENT), errors)
    }
}
