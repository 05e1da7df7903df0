package com.zenmerex.app.ui.assistants

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Assistants space from the app's start: the tab lists the account's assistants; an assistant's chat leads to its profile and settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AssistantsSpaceTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules = AppRun.withStartup(compose)
    @get:Rule val relay = AppRun.Relay()

    /** Signs in, lets the stand-in computer join, makes Тоша on it and opens the Assistants tab. */
    private fun openSpace(body: () -> Unit) {
        val creds = AppRun.signedIn(relay.url)
        AuthService.run { runBlocking { approveLink(creds, parseLink(RelayStandIn.computerLink())!!) } }
        val client = AppRun.app.container.client.value!!
        runBlocking {
            client.refreshMachines()
            client.createAssistant(client.machines.value.keys.single(), "Тоша", "", "claude", null, null, null, Assistants.MemoryMode.Own) {}
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Работа")
            compose.onAllNodes(hasContentDescription("Ассистенты")).onFirst().performClick()
            compose.waitForText("Новый ассистент")
            body()
        }
    }

    @Test fun theTabListsTheAssistants() = openSpace { compose.waitForText("Тоша") }

    /** The profile card: the assistant's chat bar, menu «Профиль ассистента». */
    @Test fun profileFromTheChatMenu() = openSpace {
        compose.waitForText("Тоша")
        compose.onAllNodes(hasContentDescription("Тоша")).onFirst().performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Меню ассистента")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Меню ассистента")).performClick()
        compose.onNode(hasText("Профиль ассистента")).performClick()
        compose.waitForText("Описание")
        compose.waitForText("Память ассистента")
    }

    /** Settings overview: the profile's «Настройки» opens the assistant's settings. */
    @Test fun settingsFromTheProfile() = openSpace {
        compose.waitForText("Тоша")
        compose.onAllNodes(hasContentDescription("Тоша")).onFirst().performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Меню ассистента")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Меню ассистента")).performClick()
        compose.onNode(hasText("Профиль ассистента")).performClick()
        compose.onNode(hasText("Настройки")).performClick()
        compose.waitForText("Модель и мышление")
        compose.waitForText("Помощник на экране")
    }
}
