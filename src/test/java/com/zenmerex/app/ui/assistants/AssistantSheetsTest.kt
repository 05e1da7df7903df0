package com.zenmerex.app.ui.assistants

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.AndroidPrefStore
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.AssistantConsent
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.memory.onlineComputer
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The assistants' sheets as the app shows them, against the relay stand-in and its computer. */
@RunWith(RobolectricTestRunner::class)
class AssistantSheetsTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var client: HappierClient
    private val prefs by lazy {
        AppPrefs(AndroidPrefStore(ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("t", 0)))
    }

    @After fun stop() {
        if (::client.isInitialized) client.stop(false)
        RelayStandIn.stop()
    }

    /** Signs in and lets the stand-in computer join; its machine id. */
    private fun computer(): String = runBlocking {
        val (c, machine) = onlineComputer(tmp.newFolder())
        client = c
        machine
    }

    /** Data consent: the dialog shows the channel's words and «Разрешить» keeps the consent. */
    @Test fun consentIsKept() {
        val channel = AssistantConsent.Channel.Screen
        compose.setContent {
            AssistantConsentDialog(channel, "что на экране", onAllow = { AssistantConsent.set(prefs, channel, true) }, onDismiss = {})
        }
        compose.onNode(hasText(channel.title)).assertExists()
        compose.onNode(hasText("Не сейчас")).assertExists()
        compose.onNode(hasText("Разрешить")).performClick()
        compose.waitForIdle()
        assertTrue(AssistantConsent.given(prefs, channel))
    }

    /** In groups: whom it answers is chosen on its page (with the people picked) and handed on with «Добавить». */
    @Test fun groupProfileIsHandedOn() {
        val mid = computer()
        val sid = runBlocking {
            client.createAssistant(mid, "Тоша", "", "claude", null, null, null, Assistants.MemoryMode.Own) {}
        }
        // The new session reaches the client through the live updates: wait for it.
        compose.waitUntil(10_000) { Assistants.list(client.sessions.value.values, client.accountSettings.value).any { it.session.id == sid } }
        val a = Assistants.list(client.sessions.value.values, client.accountSettings.value).single { it.session.id == sid }
        var added: TeamProfiles.Profile? = null
        compose.setContent {
            TeamProfileSheet(client, a, null, "Семья", TeamJoin(listOf(TeamPeer("p1", "Маша"))) { added = it }, onDismiss = {})
        }
        compose.onNode(hasText("Кому отвечает")).performClick()
        compose.onNode(hasText(groupTitle(TeamProfiles.Answers.Whitelist))).performClick()
        compose.onNode(hasText("Маша")).performClick()
        compose.onNode(hasText("Готово")).performClick()
        compose.onNode(hasText("Добавить")).performClick()
        compose.waitForIdle()
        assertEquals(TeamProfiles.Answers.Whitelist, added?.answers)
        assertEquals(listOf("p1"), added?.answersWhitelist)
    }
}
