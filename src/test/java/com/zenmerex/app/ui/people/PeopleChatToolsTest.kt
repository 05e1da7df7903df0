package com.zenmerex.app.ui.people

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A people chat's draft, search and mentions, from the app's start (the People tab). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PeopleChatToolsTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createAndroidComposeRule<MainActivity>()
    private val tmp = TemporaryFolder()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(AppRun.withStartup(compose))

    private lateinit var bob: HappierClient
    private lateinit var karl: HappierClient

    @After fun release() = PeopleOutbox.release(bob)

    /** Bob signed in through the app, Karl beside him as a friend who wrote [said] in their chat; gives the chat. */
    private fun friends(vararg said: String): String {
        AppRun.signedIn(relay.url)
        bob = AppRun.app.container.client.value!!
        karl = runBlocking {
            HappierClient(AuthService.createAccount(relay.url, null).first, tmp.newFolder(), tmp.newFolder()).also {
                it.loadProfile(); it.setName("Карл"); it.setUsername("karl" + kotlin.random.Random.nextInt(1_000_000, 9_999_999))
            }
        }
        return runBlocking {
            bob.loadProfile(); bob.setName("Боб")
            bob.addFriend(karl.me.value!!.id); karl.addFriend(bob.me.value!!.id)
            karl.peopleChat(karl.friends().first()).also { sid ->
                said.forEach { karl.sendPeopleMessage(sid, bob.me.value!!.id, it, null, emptyList(), null, null) }
                bob.refreshSession(sid)
            }
        }
    }

    private fun openPeople() {
        compose.waitForText("Работа")
        compose.onNodeWithContentDescription("Люди").performClick()
    }

    /** Opens the chat list's row [title] (once the banner of a new message left the top; the chats list's server header is no banner) and waits for the chat's composer. */
    private fun openRow(title: String) {
        compose.waitForText(title)
        noBanner()
        compose.onAllNodes(hasText(title) and hasClickAction()).onFirst().performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Прикрепить")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun noBanner() =
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription(": ", substring = true) and !hasContentDescription("Сервер ", substring = true)).fetchSemanticsNodes().isEmpty() }

    /** The search field whose hint is [hint]. */
    private fun field(hint: String) = compose.onNode(hasSetTextAction() and hasAnySibling(hasText(hint)))

    /** What is typed stays as the chat's draft: the chat list shows it, and the chat gives it back. */
    @Test fun draftKept() {
        friends("Что берём?")
        openPeople()
        openRow("Карл")
        compose.onNode(hasSetTextAction()).performTextInput("Возьму палатку")
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitForText("Черновик: Возьму палатку")
        openRow("Карл")
        compose.waitForText("Возьму палатку")
    }

    /** The ⋮ menu's search finds a message of the chat and goes to it. */
    @Test fun searchInChat() {
        friends("Котелок на троих", "Выходим в шесть")
        openPeople()
        openRow("Карл")
        compose.waitForText("Выходим в шесть")
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Поиск").performClick()
        field("Поиск в чате").performTextInput("котел")
        compose.waitForText("Найденные сообщения")
        // The found row lies over the chat's own bubble of that message: the last of the two.
        compose.onAllNodes(hasText("Котелок", substring = true) and hasClickAction()).onLast().performClick()
        compose.waitForText("1 из 1")
    }

    /** In a group, "@" and the first letters offer the members; the picked one goes out as a mention. */
    @Test fun mentionInGroup() {
        friends()
        val group = runBlocking { bob.createPeopleGroup("Походы", bob.friends()).sessionId.also { bob.refreshSession(it); karl.refreshSession(it) } }
        openPeople()
        openRow("Походы")
        compose.onNode(hasSetTextAction()).performTextInput("Привет, @ка")
        compose.onAllNodes(hasText("Карл") and hasClickAction()).onFirst().performClick()
        compose.onNodeWithContentDescription("Отправить").performClick()
        val login = karl.me.value!!.username!!
        compose.waitUntil(15_000) {
            runBlocking { karl.loadLatest(group) }
            People.messages(karl.transcript(group).value.rows.values, karl.me.value!!.id).any { it.text == "Привет, @$login" }
        }
    }
}
