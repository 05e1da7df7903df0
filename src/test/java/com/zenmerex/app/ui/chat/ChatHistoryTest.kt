/*
 * Checks that a chat's history is paged: with 170 rows seeded, opening the session loads only the
 * newest 150. The composed list reads the transcript flow, sorts rows by seq, keeps the user items
 * and reverses them. Scrolling to the oldest loaded row makes OlderPagesAtTop call loadOlder,
 * which brings the total to 170 and clears hasMoreOlder.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToIndex
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A chat's history opens on its newest page and reads the older page when its list nears the top, as the chat screen joins them. */
@RunWith(RobolectricTestRunner::class)
class ChatHistoryTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, so the relay and its folder are created inside a test, once the TemporaryFolder rule
     * has set up its root.
     */
    private val relay by lazy { ChatRelay(tmp.newFolder()) }

    @After fun stop() = relay.stop()

    @Test fun olderPagesLoadAtTheTop() {
        relay.seed(170)
        val client = relay.client
        runBlocking { client.openSession(relay.sid, viewing = true) }
        // 170 rows were seeded but 150 are loaded, so 20 older rows are left for the next page.
        assertEquals(150, client.transcript(relay.sid).value.rows.size)
        val list = LazyListState()
        compose.setContent {
            val t by client.transcript(relay.sid).collectAsState()
            // Sorting by seq puts the oldest first, and asReversed puts the newest at index 0,
            // which reverseLayout draws at the bottom.
            val rows = ChatNormalizer.normalize(t.rows.values.sortedBy { it.seq }).filterIsInstance<ChatItem.User>().asReversed()
            // Loading is allowed only while older rows remain and no load is running, so a second
            // trigger during a load is ignored.
            OlderPagesAtTop(list, relay.sid, { client.transcript(relay.sid).value }, t.hasMoreOlder && !t.loading) {
                client.loadOlder(relay.sid, list)
            }
            LazyColumn(Modifier.testTag("chat-list"), state = list, reverseLayout = true) {
                items(rows.size, key = { rows[it].key }) { Text(rows[it].text) }
            }
        }
        // Index 149 is the last of the 150 loaded rows, which is the oldest one and sits at the
        // top of the reversed list.
        compose.onNodeWithTag("chat-list").performScrollToIndex(149)
        compose.waitUntil(10_000) { client.transcript(relay.sid).value.rows.size == 170 }
        assertEquals(false, client.transcript(relay.sid).value.hasMoreOlder)
    }
}
