package com.zenmerex.app.ui.sessions

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.os.Looper
import com.zenmerex.app.ui.chat.ChatRelay
import com.zenmerex.stubs.relay.RelayStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Message search against the relay stand-in: rows another device wrote are not in the loaded history; «Искать глубже» finds them on the server and a hit opens its chat at the row. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @get:Rule(order = 0) val tmp = TemporaryFolder()
    @get:Rule(order = 1) val compose = createComposeRule()
    private lateinit var relay: ChatRelay

    @After fun stop() = relay.stop()

    @Test fun deepSearchFindsOlderRowsAndOpensTheChat() {
        relay = ChatRelay(tmp.newFolder())
        relay.seed(3)
        val opened = mutableListOf<Pair<String, Long?>>()
        compose.setContent { SearchScreen(relay.client, onBack = {}, onOpen = { s, seq -> opened += s to seq }) }
        compose.onNode(hasSetTextAction()).performTextInput("row 2")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(deepButtonLabel())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(deepButtonLabel()).performClick()
        // The pane waits 300 ms after a change before it searches: that delay runs on the main looper, whose clock
        // stands still under Robolectric until it is moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("row 2", substring = true)).fetchSemanticsNodes().size > 1 }
        compose.onAllNodes(hasText("row 2", substring = true))[1].performClick()
        assertEquals(relay.sid, opened.single().first)
    }

    /** The server is out of reach for «Искать глубже»: the pane says the search failed, not that nothing was found. */
    @Test fun failedDeepSearchIsNotNothingFound() {
        relay = ChatRelay(tmp.newFolder())
        compose.setContent { SearchScreen(relay.client, onBack = {}, onOpen = { _, _ -> }) }
        compose.onNode(hasSetTextAction()).performTextInput("row 2")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(deepButtonLabel())).fetchSemanticsNodes().isNotEmpty() }
        RelayStandIn.stop()
        compose.onNodeWithText(deepButtonLabel()).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Не удалось выполнить поиск.")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A chat archived on another device: «Архив» among the chats tab's filters loads the archive, and the chat shows under it. */
    @Test fun archivedChatShowsUnderArchive() {
        relay = ChatRelay(tmp.newFolder())
        RelayStandIn.current!!.store.accounts.values.firstNotNullOf { it.sessions[relay.sid] }.archivedAt = System.currentTimeMillis()
        val title = relay.client.sessions.value.getValue(relay.sid).title
        compose.setContent { SearchScreen(relay.client, onBack = {}, onOpen = { _, _ -> }, initialTab = SearchTab.Chats) }
        compose.onNodeWithContentDescription("Фильтры").performClick()
        compose.onNodeWithText(archivedLabel()).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(title)).fetchSemanticsNodes().isNotEmpty() }
    }
}
