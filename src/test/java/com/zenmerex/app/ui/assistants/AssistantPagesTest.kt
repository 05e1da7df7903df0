package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.memory.onlineComputer
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An assistant's settings pages as the app shows them, against the relay stand-in and its computer. */
@RunWith(RobolectricTestRunner::class)
class AssistantPagesTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var client: HappierClient

    @After fun stop() {
        if (::client.isInitialized) client.stop(false)
        RelayStandIn.stop()
    }

    /** Signs in, lets the stand-in computer join and makes the assistant Тоша on it. */
    private fun assistant(): Assistants.Assistant = runBlocking {
        val (c, machine) = onlineComputer(tmp.newFolder())
        client = c
        val sid = client.createAssistant(machine, "Тоша", "", "claude", null, null, null, Assistants.MemoryMode.Own) {}
        listed().single { it.session.id == sid }
    }

    private fun listed() = Assistants.list(client.sessions.value.values, client.accountSettings.value)

    /** Capability windows: a switch closed on the assistant's windows is kept in the account's grant. */
    @Test fun windowClosedIsKept() {
        val a = assistant()
        val key = Assistants.avatarKey(a.session)!!
        assertTrue(AssistantWindows.of(client.accountSettings.value, key).computer)
        compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { AssistantWindowsGroups(client, a.session) } }
        compose.onNode(hasText("Команды на компьютере")).performScrollTo().performClick()
        compose.waitUntil(15_000) { !AssistantWindows.of(client.accountSettings.value, key).computer }
        val w = AssistantWindows.of(client.accountSettings.value, key)
        assertTrue(w.agents)
        assertFalse(w.untouched)
    }

    /** Preview data: a demo client lists the demo's assistants, each with its own avatar. */
    @Test fun demoAssistantsAreListed() {
        client = HappierClient(Credentials("https://demo.invalid", "t", ByteArray(32), "secret"), tmp.newFolder("c"))
        AssistantsDemo.seed(client)
        assertTrue(client.isPreview)
        val all = listed()
        assertTrue(all.size > 1)
        assertEquals(all.size, all.map { Assistants.avatarOf(client.accountSettings.value, it.session) }.toSet().size)
    }
}
