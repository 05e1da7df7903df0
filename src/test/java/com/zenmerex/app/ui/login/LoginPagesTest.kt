package com.zenmerex.app.ui.login

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.stubs.relay.RelayStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login page against the relay stand-in: the server is set in its sheet, then a way in is taken. */
@RunWith(RobolectricTestRunner::class)
class LoginPagesTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var relay: String
    private var signedIn: Credentials? = null

    @Before fun up() {
        relay = RelayStandIn.start()
        compose.setContent { LoginScreen(onLoggedIn = { signedIn = it }, onTunnel = {}) }
        compose.onNodeWithText("Сервер").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("https://server.example")).performTextReplacement(relay)
        compose.onNodeWithText("Готово").performClick()
    }

    @After fun down() = RelayStandIn.stop()

    /** Waits for work on other threads (the relay's answers) to come back to the page. */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }

    private fun waitSignedIn() = waitFor { signedIn != null }

    @Test fun secretKeySignsIn() {
        compose.onNodeWithText("Ключ восстановления").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput(SecretKeyFormat.format(Crypto.randomBytes(32)))
        compose.onNodeWithText("Войти").performScrollTo().performClick()
        waitSignedIn()
        assertEquals(relay, signedIn!!.serverUrl)
    }

    /** An empty key can't be sent; text that is no key is refused with the page's message, before any request. */
    @Test fun emptyOrUnreadableKeyIsRefused() {
        compose.onNodeWithText("Ключ восстановления").performScrollTo().performClick()
        compose.onNodeWithText("Войти").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("not a key")
        compose.onNodeWithText("Войти").performScrollTo().performClick()
        compose.onNodeWithText(KEY_NOT_READ).assertExists()
        assertEquals(null, signedIn)
    }
}
