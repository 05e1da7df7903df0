/*
 * Adds a second account through MainActivity's server switcher, renames it and switches back to
 * the first. The second sign-in uses a link. The app starts an activity carrying the link, the
 * test reads that intent from Robolectric's shadow, and it approves the link with a second
 * account's credentials. Progress is read from container.servers (activeId and list) through
 * running(), which advances the compose clock by 500 ms before each check.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.auth.AuthService
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** More than one server, from the chats panel's server switcher on a wide screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ServersTest {
    /**
     * A class rule, so one relay serves every test in the class.
     */
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    /**
     * Empty rule: the content comes from the launched MainActivity, not from setContent.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    /**
     * Each attempt advances the compose main clock by 500 ms before calling what(), so
     * clock-driven UI work moves between checks; the non-null result is returned.
     */
    private fun <T : Any> running(what: () -> T?): T = AppRun.until { compose.mainClock.advanceTimeBy(500); what() }

    /** «Добавить сервер…» signs a second account in (by the desktop app's link) and makes it the active one; renamed, the first is switched back to. */
    @Test fun secondServerAddedRenamedAndSwitched() {
        AppRun.signedIn(relay.url)
        val servers = AppRun.app.container.servers
        // Saved to tell the first account from the second and to confirm the final switch back.
        val first = servers.activeId.value!!
        // Created straight on the relay; its credentials approve the app's sign-in link below.
        val (other, _) = runBlocking { AuthService.createAccount(relay.url, null) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Prefix "Сервер " with substring matching finds the switcher whatever server name
            // follows.
            val switcher = hasContentDescription("Сервер ", substring = true)
            compose.tap(switcher, scroll = false)
            compose.tap(hasText("Добавить сервер…"), scroll = false)
            compose.tap(hasText("Сервер"))
            // Points the new account at the same relay, so both accounts share one URL.
            compose.onNode(hasSetTextAction() and hasText("https://server.example")).performTextReplacement(relay.url)
            compose.onNodeWithText("Готово").performClick()
            compose.tap(hasText("Войти через приложение Happier"))
            // nextStartedActivity is null until the app launches the link's intent, so running
            // retries until it appears.
            val opened = running { shadowOf(AppRun.app).nextStartedActivity }
            runBlocking { AuthService.approveLink(other, AuthService.parseLink(opened.dataString!!)!!) }
            // Accepted only once the active id differs from the first and the list holds exactly
            // two accounts.
            val second = running { servers.activeId.value?.takeIf { it != first && servers.list.value.size == 2 } }
            compose.tap(switcher, scroll = false)
            compose.tap(hasText("Переименовать", substring = true), scroll = false)
            compose.onNode(hasSetTextAction() and hasText(Accounts.defaultName(relay.url))).performTextReplacement("Второй")
            compose.onNodeWithText("Сохранить").performClick()
            running { servers.list.value.singleOrNull { it.id == second && it.name == "Второй" } }
            compose.tap(switcher, scroll = false)
            // After the rename only the first account keeps the default name, so tapping it
            // selects the first.
            compose.tap(hasText(Accounts.defaultName(relay.url)), scroll = false)
            running { servers.activeId.value?.takeIf { it == first } }
        }
    }
}
