package com.zenmerex.app.ui.lock

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.lock.AppLock
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** App lock (on open, after idle): MainActivity shows the lock screen instead of content until the device's check passes. */
@RunWith(RobolectricTestRunner::class)
class LockTest {
    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    /** The device has a screen lock (the host's biometric stand-in: Robolectric's shadows). */
    private fun screenLock() = Shadow.extract<ShadowBiometricManager>(AppRun.app.getSystemService(BiometricManager::class.java)).apply {
        setCanAuthenticate(true)
        setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
    }

    @Test fun lockOnOpenHidesContentUntilTheUserIsConfirmed() {
        val app = AppRun.app
        screenLock()
        // The lock was switched on before this start: ZenmeRexApp's lock locks from the start.
        app.container.prefs.appLockMode = AppLock.Mode.Open.id
        AppLock.current!!.started()

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("ZenmeRex заблокирован")
            assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("У меня уже есть аккаунт")).fetchSemanticsNodes().isEmpty())
            // Cancelling the prompt keeps the content hidden.
            compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
            compose.waitForIdle()
            compose.onNodeWithText("ZenmeRex заблокирован").assertExists()
            // Asked again and confirmed, the content comes back.
            compose.onNodeWithText("Разблокировать").performClick()
            compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            compose.waitForText("У меня уже есть аккаунт")
        }
    }

    /** «И после простоя»: unlocked content stays until the idle minutes pass with no input; the gate's tick then locks. */
    @Test fun lockAfterIdleHidesContent() {
        val prefs = AppRun.app.container.prefs
        screenLock()
        prefs.appLockMode = AppLock.Mode.Idle.id
        // The app's lock as it stands once unlocked, on a clock the test moves.
        var now = 0L
        AppLock.current = AppLock(prefs, 30_000L) { now }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("У меня уже есть аккаунт")
            now += prefs.appLockIdleMinutes * 60_000L
            compose.mainClock.advanceTimeBy(10_000)
            compose.waitForText("ZenmeRex заблокирован")
        }
    }
}
