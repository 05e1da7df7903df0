package com.zenmerex.app.phonenode

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Installing the phone node from its page: here the app's native proot is not there, so the install stops at its first
 * step (before any download) and the page says why, with the install card back.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneNodeInstallTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createComposeRule()
    @get:Rule val rules = AppRun.withStartup(compose)

    @Test fun failedInstallIsShown() {
        AppRun.signedIn(relay.url)
        val client = AppRun.app.container.client.value!!
        compose.setContent { PhoneNodePage(client) }
        compose.onNodeWithText("не установлен").assertExists()
        compose.onNodeWithText("Установить и включить").performClick()
        val error = AppRun.until { PhoneNode.state.value.error }
        assertTrue(error, error.contains("proot"))
        compose.waitForText("Не получилось: $error")
        compose.onNodeWithText("Установить и включить").assertExists()
        assertEquals(null, PhoneNode.readConfig(PhoneNode.layout(AppRun.app)))
    }
}
