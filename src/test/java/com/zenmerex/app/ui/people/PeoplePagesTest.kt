package com.zenmerex.app.ui.people

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The People pages over accounts signed in at the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PeoplePagesTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val base = RelayStandIn.start()

    @After fun stop() = RelayStandIn.stop()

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
        compose.waitUntil(10_000) { People.blocked(bob.accountSettings.value).isEmpty() }
    }
}
