package com.zenmerex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zenmerex.app.AppRun.shot
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.crypto.Crypto
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start as a user meets it (README's start command runs this class): ZenmeRexApp and MainActivity
 * on a clean install, the relay stand-in as the server. Each screen passed is written under target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTour {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules = AppRun.withStartup(compose)

    /** First screen of a clean install; "I already have an account", a secret key on the stand-in, the shell. */
    @Test fun cleanInstallThenSecretKeySignInOpensTheShell() {
        compose.waitForText("У меня уже есть аккаунт")
        assertTrue(compose.shot("1-first-screen").length() > 0)

        compose.onNodeWithText("У меня уже есть аккаунт").performScrollTo().performClick()
        compose.waitForText("Ключ восстановления")
        compose.shot("2-sign-in")
        compose.onNodeWithText("Ключ восстановления").performScrollTo().performClick()
        // The server row opens the address sheet: the stand-in's address goes there.
        compose.onNodeWithText("Сервер").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("https://server.example")).performTextReplacement(relay.url)
        compose.onNodeWithText("Готово").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(SecretKeyFormat.format(Crypto.randomBytes(32)))
        compose.onNodeWithText("Войти").performScrollTo().performClick()

        compose.waitForText("Работа")
        assertTrue(compose.shot("3-shell").length() > 0)
    }
}
