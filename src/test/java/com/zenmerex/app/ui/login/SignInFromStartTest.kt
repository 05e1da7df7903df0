package com.zenmerex.app.ui.login

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.ContourPairing
import com.zenmerex.app.core.auth.DevicePairing
import com.zenmerex.stubs.relay.RelayStandIn
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The ways in from MainActivity's login page on a clean install, against the relay stand-in; each lands in the shell. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SignInFromStartTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules = AppRun.withStartup(compose)

    /** From the first screen to the login page's ways in, the server pointed at the stand-in. */
    private fun loginPage() {
        compose.waitForText("У меня уже есть аккаунт")
        compose.onNodeWithText("У меня уже есть аккаунт").performScrollTo().performClick()
        compose.waitForText("Ключ восстановления")
        compose.onNodeWithText("Сервер").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("https://server.example")).performTextReplacement(relay.url)
        compose.onNodeWithText("Готово").performClick()
    }

    /** Waits for [what] while the page's own work (on the screen's clock) runs on. */
    private fun <T : Any> running(what: () -> T?): T = AppRun.until { compose.mainClock.advanceTimeBy(500); what() }

    /** Signed in and in the shell; the pages that wait for another device ask the relay every 1.5 s of the screen's clock. */
    private fun inShell() = running { AppRun.app.container.client.value }.also { compose.waitForText("Работа") }

    @Test fun inviteCodeCreatesTheAccountAndShowsItsKey() {
        loginPage()
        compose.onNodeWithText("Создать аккаунт по приглашению").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput(RelayStandIn.invite())
        compose.onNode(hasText("Создать аккаунт") and hasClickAction()).performScrollTo().performClick()
        compose.waitForText("Я сохранил ключ — продолжить")
        compose.onNodeWithText("Я сохранил ключ — продолжить").performScrollTo().performClick()
        assertEquals(relay.url, inShell().creds.serverUrl)
    }

    /** Another signed-in device shows the QR; its link typed here (no camera) pairs once the other side approves. */
    @Test fun qrFromAnotherDevice() {
        val (other, _) = runBlocking { AuthService.createAccount(relay.url, null) }
        val offer = DevicePairing.Offer(other)
        val invite = runBlocking { offer.start() }
        loginPage()
        compose.onNodeWithText("Войти по QR-коду").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput(invite.link())
        compose.onNodeWithText("Подключиться по ссылке").performScrollTo().performClick()
        thread {
            val asked = AppRun.until { runBlocking { offer.status(invite) } as? ContourPairing.Status.Requested }
            runBlocking { offer.approve(invite, DevicePairing.check(invite, asked) as DevicePairing.Request.Genuine) }
        }
        assertArrayEquals(other.machineKey, inShell().creds.machineKey)
    }

    /** The page opens the desktop app's link; once that app approves it, the sign-in finishes here. */
    @Test fun desktopAppLink() {
        val (other, _) = runBlocking { AuthService.createAccount(relay.url, null) }
        loginPage()
        compose.onNodeWithText("Войти через приложение Happier").performScrollTo().performClick()
        val opened = running { shadowOf(AppRun.app).nextStartedActivity }
        assertEquals(AuthService.ApproveResult.Approved, runBlocking { AuthService.approveLink(other, AuthService.parseLink(opened.dataString!!)!!) })
        assertArrayEquals(other.machineKey, inShell().creds.machineKey)
    }

    /** An empty field can't be sent; text that is no key is refused with the page's message and nobody is signed in. */
    @Test fun emptyOrWrongKeyIsRefused() {
        loginPage()
        compose.onNodeWithText("Ключ восстановления").performScrollTo().performClick()
        compose.onNodeWithText("Войти").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("12345-67890")
        compose.onNodeWithText("Войти").performScrollTo().performClick()
        compose.waitForText(KEY_NOT_READ)
        assertNull(AppRun.app.container.client.value)
    }
}
