package com.zenmerex.app.ui.chat

import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.stubs.relay.RelayStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A chat opened in the app as a notification opens it: the shell shows it, its composer sends and the agent's answer is drawn. */
@RunWith(RobolectricTestRunner::class)
class ChatFromShellTest {
    companion object {
        lateinit var relay: String
        @BeforeClass @JvmStatic fun hosts() { relay = RelayStandIn.start() }
        @AfterClass @JvmStatic fun stop() = RelayStandIn.stop()
    }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppRun.startup).around(compose)

    @Test fun openSessionShowsTheChatAndItsComposerSends() {
        val sid = AppRun.signedInWithChat(relay)
        val open = Intent(AppRun.app, MainActivity::class.java).setAction("com.zenmerex.app.OPEN_SESSION").putExtra("sessionId", sid)
        ActivityScenario.launch<MainActivity>(open).use {
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag(COMPOSER_TAG)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag(COMPOSER_TAG).performTextInput("hello from the shell")
            compose.onNodeWithTag(SEND_TAG).performClick()
            compose.waitForText("Получил: «hello from the shell» (4 слов)")
        }
    }
}
