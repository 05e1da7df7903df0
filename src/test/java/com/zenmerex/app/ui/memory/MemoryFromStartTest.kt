package com.zenmerex.app.ui.memory

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** «Память» as the app's start reaches it: signed in on the relay stand-in, the Apps space's tile opens the section. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MemoryFromStartTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    @Test fun appsTileOpensMemory() {
        AppRun.signedIn(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(20_000) {
                compose.onAllNodes(hasText("Приложения") or hasContentDescription("Приложения"), useUnmergedTree = true)
                    .fetchSemanticsNodes().isNotEmpty()
            }
            compose.onAllNodes(hasText("Приложения") or hasContentDescription("Приложения"), useUnmergedTree = true).onFirst().performClick()
            compose.waitForText("Память")
            compose.onAllNodes(hasText("Память"), useUnmergedTree = true).onFirst().performClick()
            compose.waitForText("Общая память")
            compose.waitForText("Коннектом")
        }
    }
}
