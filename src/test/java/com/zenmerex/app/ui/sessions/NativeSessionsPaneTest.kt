package com.zenmerex.app.ui.sessions

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.zenmerex.app.core.memory.OnlineComputerRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The work chats list on the computer stand-in: the computer's agent session is listed and "Продолжить" takes it over into the chat it opens. */
@RunWith(RobolectricTestRunner::class)
class NativeSessionsPaneTest {
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun listAndContinue() {
        val c = online.client
        val opened = mutableListOf<String>()
        compose.setContent { NativeSessionsPane(c, "") { opened += it } }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Продолжить")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Продолжить")).onFirst().performClick()
        compose.waitUntil(15_000) { opened.isNotEmpty() }
        compose.waitUntil(10_000) { opened.single() in c.sessions.value }
        assertEquals(online.machineId, c.sessions.value[opened.single()]!!.machineId)
    }
}
