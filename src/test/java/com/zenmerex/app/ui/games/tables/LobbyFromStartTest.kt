package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.shell.Space
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A Durak table's lobby as the app's start reaches it (Apps → «Игры» → «Дурак» → «Новая партия»). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LobbyFromStartTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    /** Signs in with the computer, gives it an assistant when [assistant], and opens a new Durak lobby; [then] runs on it. */
    private fun inALobby(assistant: Boolean = false, then: (HappierClient) -> Unit) {
        AppRun.signedInWithChat(relay.url)
        val client = AppRun.app.container.client.value!!
        val machine = AppRun.until { client.machines.value.keys.firstOrNull()?.takeIf { client.tables.loaded.value } }
        if (assistant) {
            runBlocking { client.createAssistant(machine, "Тоша", "", "claude", null, null, null, Assistants.MemoryMode.Own) {} }
            AppRun.until { Assistants.list(client.sessions.value.values, client.accountSettings.value).firstOrNull() }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap(hasContentDescription(Space.Apps.label, substring = true) and
                SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab), scroll = false)
            compose.tap(hasContentDescription("Игры"), scroll = false)
            compose.tap(hasText("Дурак"), scroll = false)
            compose.tap(hasText("Новая партия"), scroll = false)
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Начать")).fetchSemanticsNodes().isNotEmpty() }
            then(client)
        }
    }

    private fun shows(text: String) = compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** The host seats an assistant at the free place, starts, and the deal comes: the table speaks of Durak's turns. */
    @Test fun assistantTakesTheFreePlace() = inALobby(assistant = true) { client ->
        // The place's chip (the drawer lists the assistant's chat too), clicked as it is: a scroll to it stops at its own row.
        compose.onNode(hasText("Тоша") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(20_000) { client.allTables.value.values.single().seats[1].assistant != null }
        compose.tap(hasText("Начать"))
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText("ходите любой картой", substring = true) or hasText("Отбивайтесь")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** «Начать» with the place still free: the start is refused and the lobby waits, as it says. */
    @Test fun startWithAFreePlaceWaits() = inALobby { client ->
        compose.tap(hasText("Начать"))
        shows(tableRefusal("not_seated"))
        compose.onNode(hasText("Ждём игроков · 1 из 2")).assertExists()
        assertTrue(client.allTables.value.values.single().waiting)
    }

    /** «Закрыть стол» closes the lobby and goes back to the game's page, where it no longer goes on. */
    @Test fun closedLobbyLeaves() = inALobby { client ->
        compose.tap(hasText("Закрыть стол"))
        shows("Новая партия")
        assertTrue(client.allTables.value.values.single().closed)
        assertTrue(compose.onAllNodes(hasText("Идут", substring = true)).fetchSemanticsNodes().isEmpty())
    }
}
