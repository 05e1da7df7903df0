package com.zenmerex.app.ui.sessions

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.zenmerex.app.core.memory.OnlineComputerRule
import kotlinx.coroutines.runBlocking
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

    /** "Ещё" tapped twice before the next page is in: the page is added once. */
    @Test fun nextPageAddedOnce() {
        val c = online.client
        runBlocking { repeat(51) { c.spawnSession(online.machineId, null, "claude", null, null, "default") } }
        compose.setContent { NativeSessionsPane(c, "") {} }
        compose.waitUntil(15_000) { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Ещё"))
        val more = compose.onNodeWithText("Ещё").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        compose.runOnUiThread { more(); more() }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Ещё")).fetchSemanticsNodes().isEmpty() }
        // The list's end, where a page added twice would repeat its rows.
        compose.onNode(hasScrollToNodeAction()).performTouchInput { swipeUp() }
        compose.waitForIdle()
    }
}
