package com.zenmerex.app.ui.settings

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.AndroidPrefStore
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.lock.UserCheck
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** App lock settings (Settings → Privacy): the switch, the mode and the idle time, as the settings root shows them. */
@RunWith(RobolectricTestRunner::class)
class AppLockSettingsTest {
    @get:Rule val compose = createComposeRule()

    private val prefs = AppPrefs(AndroidPrefStore(ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("lock", 0)))

    private fun device(problem: String?) = object : UserCheck {
        override fun method() = if (problem == null) "PIN телефона" else null
        override fun unavailable() = problem
        override suspend fun confirm(reason: String) = UserCheck.Result.Confirmed
    }

    private fun show(check: UserCheck?) = compose.setContent {
        CompositionLocalProvider(LocalPrefsVersion provides prefs.version.collectAsState().value) { AppLockGroup(prefs, check) }
    }

    /** Switched on, the lock locks on open; then also after 15 idle minutes; switched off, it is off. */
    @Test fun switchedOnModeAndIdleThenOff() {
        show(device(null))
        compose.onNodeWithText("Блокировка приложения").performClick()
        assertEquals(AppLock.Mode.Open.id, prefs.appLockMode)
        compose.onNodeWithText("Блокировать").performClick()
        compose.onNodeWithText(AppLock.Mode.Idle.title).performClick()
        assertEquals(AppLock.Mode.Idle.id, prefs.appLockMode)
        compose.onNodeWithText("Простой").performClick()
        compose.onNodeWithText("15 мин").performClick()
        assertEquals(15, prefs.appLockIdleMinutes)
        compose.onNodeWithText("Блокировка приложения").performClick()
        assertEquals(AppLock.Mode.Off.id, prefs.appLockMode)
    }

    /** A device with no screen lock: the reason is shown and the switch cannot be turned on. */
    @Test fun noScreenLockNoSwitch() {
        show(device("На телефоне не задана блокировка экрана — подтвердить нечем"))
        compose.onNodeWithText("На телефоне не задана блокировка экрана", substring = true).assertExists()
        compose.onNodeWithText("Блокировка приложения").assertIsNotEnabled()
        assertEquals(AppLock.Mode.Off.id, prefs.appLockMode)
    }
}
