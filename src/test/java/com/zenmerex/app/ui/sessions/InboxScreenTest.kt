package com.zenmerex.app.ui.sessions

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.core.inbox.InboxChannel
import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.memory.OnlineComputerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The inbox screen against the relay stand-in: a feed event opens its chat and is read; the channel switch hides the feed. */
@RunWith(RobolectricTestRunner::class)
class InboxScreenTest {
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun feedReadAndChannelToggle() {
        val c = online.client
        val feed = InboxFeed(null)
        feed.add(InboxFeed.Item("run:1", InboxFeed.Kind.Info, "s1", "Утренняя сводка", "Сработало в 09:00", System.currentTimeMillis()))
        val opened = mutableListOf<String>()
        compose.setContent { InboxScreen(c, InboxFailures(), { opened += it }, feed = feed) }

        compose.onNodeWithText("Утренняя сводка").performClick()
        assertEquals(listOf("s1"), opened)
        assertNotNull(feed.items.value.single().readAt)

        compose.onNodeWithText("Лента событий").performClick()
        compose.waitUntil(10_000) { !InboxChannel.shown(c.accountSettings.value) }
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Утренняя сводка") == 0 }
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
