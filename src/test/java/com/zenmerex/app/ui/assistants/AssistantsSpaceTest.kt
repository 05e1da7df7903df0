package com.zenmerex.app.ui.assistants

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.stubs.keystore.DeviceKeystore
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Assistants space from the app's start: the tab lists the account's assistants. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AssistantsSpaceTest {
    companion object {
        @BeforeClass @JvmStatic fun keystore() = DeviceKeystore.install()
    }

    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppRun.startup).around(compose)
    @After fun stop() = RelayStandIn.stop()

    @Test fun theTabListsTheAssistants() {
        val creds = AppRun.signedIn(RelayStandIn.start())
        AuthService.run { runBlocking { approveLink(creds, parseLink(RelayStandIn.computerLink())!!) } }
        val client = AppRun.app.container.client.value!!
        runBlocking {
            client.refreshMachines()
            client.createAssistant(client.machines.value.keys.single(), "Тоша", "", "claude", null, null, null, Assistants.MemoryMode.Own) {}
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Работа")
            compose.onAllNodes(hasContentDescription("Ассистенты")).onFirst().performClick()
            compose.waitForText("Новый ассистент")
            compose.waitForText("Тоша")
        }
    }
}
