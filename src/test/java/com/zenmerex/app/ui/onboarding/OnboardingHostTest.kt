/*
 * Composes `OnboardingHost` for a signed-out user with real `AppPrefs` and a connect tab whose
 * callbacks do nothing. It walks the pages by their titles and checks that the done flag stays
 * false until «Войти». The content lambda renders «Вход», so that text shows the host has moved
 * past the pages.
 */
package com.zenmerex.app.ui.onboarding

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.common.AppText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first start's pages: walked through with "Дальше", finished by "Войти"; the next start goes straight in. */
@RunWith(RobolectricTestRunner::class)
class OnboardingHostTest {
    @get:Rule val compose = createComposeRule()

    @Test fun pagesThenSignInPageAndRemembered() {
        val prefs = AppPrefs(ApplicationProvider.getApplicationContext<android.content.Context>())
        val connect = OnboardingConnect(onGetLink = {}, linkPanel = {})
        compose.setContent {
            OnboardingHost(prefs, loggedIn = false, awaitingSocial = false, pcTab = connect) { AppText("Вход") }
        }
        // The first title comes from `Onboarding.title` with `desktop = false`, so the non-desktop
        // wording is expected.
        compose.onNodeWithText(Onboarding.title(Onboarding.Page.Hello, desktop = false)).assertExists()
        // `performScrollTo` brings the button into view first, in case a page is taller than the
        // test screen.
        compose.onNodeWithText("Дальше").performScrollTo().performClick()
        compose.onNodeWithText("Что внутри").assertExists()
        compose.onNodeWithText("Дальше").performScrollTo().performClick()
        compose.onNodeWithText("Подключим компьютер").assertExists()
        assertFalse(prefs.onboardingDone)
        compose.onNodeWithText("Войти").performScrollTo().performClick()
        compose.onNodeWithText("Вход").assertExists()
        // A new `AppPrefs` over the same context reads the flag back, showing it was stored and
        // not just held by the first instance.
        assertTrue(AppPrefs(ApplicationProvider.getApplicationContext<android.content.Context>()).onboardingDone)
    }
}
