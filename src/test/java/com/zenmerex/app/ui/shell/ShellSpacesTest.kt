package com.zenmerex.app.ui.shell

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.AgentNotifier
import com.zenmerex.app.ui.apps.MiniApps
import com.zenmerex.stubs.relay.RelayStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shell on a phone after sign-in: each space of the bar, each mini-app from Apps and the Settings layer open. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellSpacesTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    private fun tab(space: Space) = compose.onNode(
        hasContentDescription(space.label, substring = true) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab),
    )

    private fun goTo(space: Space) {
        tab(space).performClick()
        compose.waitForIdle()
        tab(space).assertIsSelected()
    }

    @Test fun spacesMiniAppsAndSettingsOpen() {
        AppRun.signedIn(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Работа")
            goTo(Space.Assistants)
            compose.waitForText("Новый ассистент")
            goTo(Space.People)
            goTo(Space.Work)
            for (app in MiniApps) {
                goTo(Space.Apps)
                compose.onNodeWithContentDescription(app.title).performClick()
                compose.waitForIdle()
                // The grid gave way to the mini-app's own screen; the bar still shows Apps.
                compose.onNodeWithContentDescription("Финансы: скоро").assertDoesNotExist()
                tab(Space.Apps).assertIsSelected()
            }
            goTo(Space.Apps)
            compose.onNodeWithContentDescription("Настройки").performClick()
            compose.waitForIdle()
            compose.onNodeWithContentDescription("Финансы: скоро").assertDoesNotExist()
        }
    }

    /** A work chat with two rows not yet read marks «Работа» in the bar with their count. */
    @Test fun unreadChatMarksItsSpace() {
        val sid = AppRun.signedInWithChat(relay.url)
        RelayStandIn.current!!.store.accounts.values.firstNotNullOf { it.sessions[sid] }.run { lastViewedSeq = nextSeq - 1; nextSeq += 2 }
        runBlocking { AppRun.app.container.client.value!!.refreshSession(sid) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("${Space.Work.label}: 2")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    private fun appsGrid() = compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Финансы: скоро")).fetchSemanticsNodes().isNotEmpty() }

    /** Settings is a layer over Apps: Back steps out of it, Forward brings it back, the system's Back closes it. */
    @Test fun backAndForwardBetweenLayers() {
        AppRun.signedIn(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Работа")
            goTo(Space.Apps)
            compose.onNodeWithContentDescription("Настройки").performClick()
            compose.waitForText("Премиум")
            MainActivity.inbox.commands.tryEmit(ShellCommand.Back)
            appsGrid()
            MainActivity.inbox.commands.tryEmit(ShellCommand.Forward)
            compose.waitForText("Премиум")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            appsGrid()
        }
    }

    /** A person's message while the shell is open shows the in-app banner; a tap opens their chat in People. */
    @Test fun bannerOfANewMessageOpensTheChat() {
        AppRun.signedIn(relay.url)
        val bob = AppRun.app.container.client.value!!
        val dir = AppRun.app.cacheDir
        val karl = runBlocking { HappierClient(AuthService.createAccount(relay.url, null).first, File(dir, "k"), File(dir, "km")) }
        runBlocking {
            karl.loadProfile(); karl.setName("Карл"); bob.loadProfile(); bob.setName("Боб")
            bob.addFriend(karl.me.value!!.id); karl.addFriend(bob.me.value!!.id)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Работа")
            val sid = runBlocking { karl.peopleChat(karl.friends().first()).also { bob.refreshSession(it) } }
            // A message is told only in a chat the notifier already knew: the chat and its message, seen at once, are not.
            compose.waitUntil(20_000) { AgentNotifier.active?.watcher?.baseline?.containsKey(sid) == true }
            runBlocking {
                karl.sendPeopleMessage(sid, bob.me.value!!.id, "Идём в поход?", null, emptyList(), null, null)
                bob.refreshSession(sid)
            }
            val banner = hasContentDescription("Карл: Идём в поход?")
            compose.waitUntil(20_000) { compose.onAllNodes(banner).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(banner).performClick()
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Прикрепить")).fetchSemanticsNodes().isNotEmpty() }
            tab(Space.People).assertIsSelected()
        }
    }
}
