package com.zenmerex.app.core.voice

import android.Manifest
import android.app.Activity
import com.zenmerex.app.AppRun
import com.zenmerex.app.ui.chat.ChatEnv
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sharing the phone's whole screen during a talk, with the app's chats as the shell makes them. */
@RunWith(RobolectricTestRunner::class)
class ScreenShareTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    @get:Rule val startup = AppRun.startup

    /** A talk kept behind the app in TalkService asks the system to let the screen be recorded; a refusal records
     *  nothing and leaves the question free to be asked again. */
    @Test fun wholeScreenIsAskedAndARefusalRecordsNothing() {
        val app = AppRun.app
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The talk stays open on the stand-in computer, reading the microphone.
        AppRun.quietMic()
        val sid = AppRun.signedInWithChat(relay.url)
        val prefs = app.container.prefs.apply { setTalkWholeScreen(true) }
        val scope = MainScope()
        val registry = ChatRegistry(ChatEnv(app), prefs, app.container.client.value!!, scope, app.container.outbox.value)
        val chat = registry.forSession(sid)
        chat.startTalk()
        assertEquals(TalkService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(ScreenAskActivity::class.java.name, ask.component!!.className)

        val asking = Robolectric.buildActivity(ScreenAskActivity::class.java, ask).create().get()
        val consent = shadowOf(asking).nextStartedActivityForResult
        shadowOf(asking).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertTrue(asking.isFinishing)
        assertFalse(PhoneScreen.shown.value)
        PhoneScreen.ask()
        assertEquals(ScreenAskActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The talk ends as the user ends it, and the computer lets it go.
        chat.endTalk()
        val standIn = RelayStandIn.current!!
        val account = standIn.store.accounts.values.single { sid in it.sessions }
        val until = System.currentTimeMillis() + 10_000
        while (standIn.computer.told(account, "zenmerex.talk").isNotEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
        assertTrue(standIn.computer.told(account, "zenmerex.talk").isEmpty())
        scope.cancel()
    }
}
