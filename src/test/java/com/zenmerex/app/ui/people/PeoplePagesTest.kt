package com.zenmerex.app.ui.people

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The People pages over accounts signed in at the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class PeoplePagesTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val base = RelayStandIn.start()

    @After fun stop() = RelayStandIn.stop()

    /**
     * name is optional so a test can start with an account that has no display name; unlike
     * boundAccount, no card binding is set up.
     */
    private fun signedIn(name: String? = null): HappierClient = runBlocking {
        HappierClient(AuthService.createAccount(base, null).first, tmp.newFolder(), tmp.newFolder()).also {
            it.loadProfile()
            if (name != null) it.setName(name)
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Blocked list: unblocking takes the person off the account's blocked list. */
    @Test fun unblock() {
        val bob = signedIn()
        val karl = signedIn("Карл")
        runBlocking { bob.blockPerson(karl.me.value!!.id, "Карл") }
        compose.setContent { PeopleBlockedHost(bob, rememberPeopleActs()) {} }
        waitFor("Карл")
        compose.onNodeWithText("Разблокировать").performClick()
        // With a single blocked person, an empty list means karl was taken off.
        compose.waitUntil(10_000) { People.blocked(bob.accountSettings.value).isEmpty() }
    }

    /** New message page: an incoming request declined, another accepted, a sent one cancelled, each on the relay. */
    @Test fun friendRequests() {
        val bob = signedIn("Боб")
        val (dan, karl, ann) = listOf("Дэн", "Карл", "Анна").map { signedIn(it) }
        val bobId = bob.me.value!!.id
        // Reads how the given account sees bob in its own friends list; null means bob is absent,
        // which is what a declined or cancelled request should leave.
        fun relation(of: HappierClient) = runBlocking { of.friends() }.firstOrNull { it.id == bobId }?.relation
        // dan and karl send requests that reach bob as incoming; bob's own request to ann is
        // outgoing.
        runBlocking { dan.addFriend(bobId); karl.addFriend(bobId); bob.addFriend(ann.me.value!!.id) }
        compose.setContent { PeopleNewMessageHost(bob, rememberPeopleActs(), {}, {}, {}, {}, {}) }
        waitFor("Карл")
        // Incoming requests are listed by name: Дэн, then Карл.
        compose.onAllNodesWithContentDescription("Отклонить")[0].performClick()
        compose.waitUntil(10_000) { relation(dan) == null }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Дэн")).fetchSemanticsNodes().isEmpty() }
        // With dan's row gone, the first accept button left is karl's.
        compose.onAllNodesWithContentDescription("Принять")[0].performClick()
        compose.waitUntil(10_000) { relation(karl) == People.Relation.Friend }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Принять").fetchSemanticsNodes().isEmpty() }
        // The click waits until some «Отменить» node is enabled; onNodeWithText below then needs
        // exactly one match.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Отменить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Отменить").performScrollTo().performClick()
        compose.waitUntil(10_000) { relation(ann) == null }
    }

    /** New message page: the contact search keeps the friends whose name matches. */
    @Test fun contactSearch() {
        val bob = signedIn("Боб")
        val bobId = bob.me.value!!.id
        val friends = listOf("Карл", "Лена").map { signedIn(it) }
        runBlocking { friends.forEach { bob.addFriend(it.me.value!!.id); it.addFriend(bobId) } }
        compose.setContent { PeopleNewMessageHost(bob, rememberPeopleActs(), {}, {}, {}, {}, {}) }
        waitFor("Карл")
        waitFor("Лена")
        // «ле» is lower case while the name starts with «Л», so Лена stays only if the search
        // ignores case; Карл holds no «ле» and drops out.
        compose.onNode(hasSetTextAction()).performTextReplacement("ле")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Карл")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Лена").assertExists()
    }

    /** Username sheet: an empty username can't be saved; a taken one is refused by the relay and stays unset. */
    @Test fun usernameRefused() {
        // Another account takes «anna» first; bob later types «Anna», which differs only in case.
        runBlocking { signedIn("Анна").setUsername("anna") }
        val bob = signedIn()
        var done = 0
        compose.setContent { ProfileSetupSheet(bob, bob.me.value!!, onDone = { done++ }, onLater = {}) }
        // Fields are taken by tree order: index 0 takes the name and index 2 the username.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("Боб")
        fields[2].performTextReplacement("")
        compose.onNodeWithText("Готово").assertIsNotEnabled()
        fields[2].performTextReplacement("Anna")
        compose.onNodeWithText("Готово").performScrollTo().performClick()
        // The name reaching me while «Готово» is still shown means the save ran but the sheet
        // stayed open.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Готово")).fetchSemanticsNodes().isNotEmpty() && bob.me.value?.name == "Боб" }
        // Lets pending recompositions and callbacks settle before checking that onDone never ran.
        compose.waitForIdle()
        assertEquals(0, done)
        assertNull(bob.me.value!!.username)
    }

    /** Account page: a new display name goes to the relay and the page closes. */
    @Test fun displayName() {
        val bob = signedIn("Боб")
        var closed = false
        compose.setContent { AccountPage(bob, bob.me.value, onBack = { closed = true }, onUsername = {}) }
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Борис")
        compose.onNodeWithText("Готово").performClick()
        compose.waitUntil(10_000) { closed }
        // loadProfile refetches from the relay, so the name checked is the relay's copy.
        assertEquals("Борис", runBlocking { bob.loadProfile(); bob.me.value!!.name })
    }
}
