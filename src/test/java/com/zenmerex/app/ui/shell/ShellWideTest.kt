/*
 * Runs MainActivity at 1280×800 dp against one relay shared by the class and checks the wide
 * shell. It covers the rail's Settings, spaces and Inbox, the tabs, unread marks on the rail, and
 * switching servers. Each test signs in through AppRun before launching the activity, and most
 * wait for "Вкладка 1" before acting. Waits poll the semantics tree for up to 20 s. Some state is
 * set up before launch, either on the relay's store or through a second HappierClient.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shell on a wide screen: the rail, the chats panel with its server switcher, and the tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ShellWideTest {
    /**
     * A class rule, so every test shares one relay.
     */
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    /**
     * Empty rule: the content comes from the launched MainActivity.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)
    /**
     * Supplies the cache and media folders for the second client built in
     * peopleAgainShowsThePersonsChat.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Passes as soon as one node matches and throws after 20 s without one.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** The rail's Settings opens the layer, its Work goes back, its Inbox opens the inbox; «Новая вкладка» adds a selected tab, its cross closes it. */
    @Test fun railAndTabs() {
        AppRun.signedIn(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(hasContentDescription("Вкладка 1"))
            // Several nodes can carry this description, so the first one found is clicked.
            compose.onAllNodes(hasContentDescription("Настройки")).onFirst().performClick()
            compose.waitForText("Премиум")
            compose.onAllNodes(hasContentDescription(Space.Work.label)).onFirst().performClick()
            // Settings counts as left once no "Премиум" text remains.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Премиум")).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithContentDescription("Входящие").performClick()
            compose.waitForText("Входящих нет")
            compose.onNodeWithContentDescription("Новая вкладка").performClick()
            // Checked right after the click with no wait: the new tab must already be selected.
            compose.onNodeWithContentDescription("Вкладка 2").assertIsSelected()
            // The last cross belongs to the last tab, here tab 2.
            compose.onAllNodes(hasContentDescription("Закрыть вкладку")).onLast().performClick()
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Вкладка 2")).fetchSemanticsNodes().isEmpty() }
        }
    }

    /** The rail's Люди, Ассистенты and Приложения each open their space in the pane. */
    @Test fun railSpacesOpenInThePane() {
        AppRun.signedIn(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(hasContentDescription("Вкладка 1"))
            // Each pair is a space and a matcher for something its screen shows; clicking the
            // first node labelled with the space must bring that matcher up.
            for ((space, shown) in listOf(Space.People to hasContentDescription("Новое сообщение"),
                Space.Assistants to hasText("Новый ассистент"), Space.Apps to hasContentDescription("Игры", substring = true))) {
                compose.onAllNodes(hasContentDescription(space.label)).onFirst().performClick()
                waitFor(shown)
            }
        }
    }

    /** A friend's chat opened in Люди is still People's chat (its «Действия», no chat id on the tab) when Люди is picked again after Приложения. */
    @Test fun peopleAgainShowsThePersonsChat() {
        AppRun.signedIn(relay.url)
        val bob = AppRun.app.container.client.value!!
        // The chat is prepared before launch. The two accounts add each other as friends, Karl
        // opens a people chat and sends a message, and Bob refreshes that session.
        val sid = runBlocking {
            val karl = HappierClient(AuthService.createAccount(relay.url, null).first, tmp.newFolder(), tmp.newFolder()).also { it.loadProfile(); it.setName("Карл") }
            bob.loadProfile(); bob.addFriend(karl.me.value!!.id); karl.addFriend(bob.me.value!!.id)
            karl.peopleChat(karl.friends().first()).also {
                karl.sendPeopleMessage(it, bob.me.value!!.id, "Завтра в кино?", null, emptyList(), null, null)
                bob.refreshSession(it)
            }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(hasContentDescription("Вкладка 1"))
            // Substring matching, since the label may carry more text, such as a count.
            compose.tap(hasContentDescription(Space.People.label, substring = true), scroll = false)
            compose.tap(hasText("Карл"), scroll = false)
            waitFor(hasContentDescription("Действия"))
            compose.tap(hasContentDescription(Space.Apps.label, substring = true), scroll = false)
            waitFor(hasContentDescription("Финансы: скоро"))
            compose.tap(hasContentDescription(Space.People.label, substring = true), scroll = false)
            waitFor(hasContentDescription("Действия"))
            // No node shows the session id, so no tab names the chat by it.
            compose.onAllNodes(hasText(sid, substring = true)).assertCountEquals(0)
        }
    }

    /** A tile of Приложения opens its app in the pane, and the app's Back returns to Приложения. */
    @Test fun appsTileOpensInThePane() {
        AppRun.signedIn(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(hasContentDescription("Вкладка 1"))
            compose.onAllNodes(hasContentDescription(Space.Apps.label)).onFirst().performClick()
            waitFor(hasContentDescription("Финансы: скоро"))
            // The "Коннекторы" tile opens its app in the pane, whose screen shows "Магазин".
            compose.onNodeWithContentDescription("Коннекторы").performClick()
            compose.waitForText("Магазин")
            compose.onNodeWithContentDescription("Назад").performClick()
            waitFor(hasContentDescription("Финансы: скоро"))
        }
    }

    /** The system's Back from Settings opened on the rail leaves Settings: the pane goes back to where it was. */
    @Test fun systemBackLeavesSettings() {
        AppRun.signedIn(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor(hasContentDescription("Вкладка 1"))
            compose.onAllNodes(hasContentDescription("Настройки")).onFirst().performClick()
            compose.waitForText("Премиум")
            // Goes through the activity's OnBackPressedDispatcher, the same path as the system
            // Back.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Премиум")).fetchSemanticsNodes().isEmpty() }
        }
    }

    /** The rail's marks: a work chat with two rows not yet read counts them on «Работа», its failure counts on «Входящие». */
    @Test fun railMarksUnreadChatsAndTheInbox() {
        val sid = AppRun.signedInWithChat(relay.url)
        // Edits the relay's stored session. lastViewedSeq = nextSeq - 1 marks everything so far as
        // read, then nextSeq += 2 adds two unread rows. For example, nextSeq 5 gives lastViewedSeq
        // 4 and nextSeq 7, so rows 5 and 6 count as 2. The status "failed" should mark the inbox.
        RelayStandIn.current!!.store.accounts.values.firstNotNullOf { it.sessions[sid] }.run { lastViewedSeq = nextSeq - 1; nextSeq += 2; latestTurnStatus = "failed" }
        // Pulls the edited session into the app's client before launch, so the shell starts with
        // the marks.
        runBlocking { AppRun.app.container.client.value!!.refreshSession(sid) }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(hasContentDescription("${Space.Work.label}: 2"))
            waitFor(hasContentDescription("Входящие: 1"))
        }
    }

    /** «Добавить сервер…» shows the login page over the shell; signed in there, the switcher lists both and switches back. */
    @Test fun secondServerAndSwitching() {
        AppRun.signedIn(relay.url)
        // The same relay under another host name, so the app treats it as a different server URL.
        val second = relay.url.replace("127.0.0.1", "localhost")
        val container = AppRun.app.container
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(hasContentDescription("Сервер 127.0.0.1", substring = true))
            compose.onNode(hasContentDescription("Сервер ", substring = true)).performClick()
            compose.onNodeWithText("Добавить сервер…").performClick()
            compose.waitForText("Ключ восстановления")
            // Selects the recovery key sign-in on the login page.
            compose.onNodeWithText("Ключ восстановления").performScrollTo().performClick()
            compose.onNodeWithText("Сервер").performScrollTo().performClick()
            compose.onNode(hasSetTextAction() and hasText("https://server.example")).performTextReplacement(second)
            compose.onNodeWithText("Готово").performClick()
            // A random 32-byte key, formatted by SecretKeyFormat, goes into the field; onNode
            // fails unless exactly one text field matches.
            compose.onNode(hasSetTextAction()).performTextInput(SecretKeyFormat.format(Crypto.randomBytes(32)))
            compose.onNodeWithText("Войти").performScrollTo().performClick()
            // The switch is confirmed by the active client's server URL, not by the screen.
            compose.waitUntil(20_000) { container.client.value?.creds?.serverUrl == second }
            waitFor(hasContentDescription("Сервер localhost", substring = true))
            compose.onNode(hasContentDescription("Сервер ", substring = true)).performClick()
            // The first server is listed by its host text; picking it must restore relay.url as
            // the active client's URL.
            compose.onNodeWithText("127.0.0.1").performClick()
            compose.waitUntil(20_000) { container.client.value?.creds?.serverUrl == relay.url }
            waitFor(hasContentDescription("Сервер 127.0.0.1", substring = true))
        }
    }
}
