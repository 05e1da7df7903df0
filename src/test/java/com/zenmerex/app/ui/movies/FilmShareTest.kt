/*
 * Two fresh accounts on a `RelayStandIn` befriend each other, and Bob opens a people chat with
 * Karl. The share sheet is composed for Bob with a film, the first toggleable entry in the forward
 * list is picked, and send is tapped. Once the sheet reports a sent result, the test polls Karl's
 * side by wall clock. Each poll loads the latest messages, normalizes the transcript and pulls
 * film links out of user items, until a link appears or 30 s pass. The links found must equal
 * exactly the one link `FilmLinks.of` makes for the film.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.FORWARD_LIST_TAG
import com.zenmerex.app.ui.chat.FORWARD_SEND_TAG
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A film shared from the movies to a friend's chat arrives there as a film link. */
@RunWith(RobolectricTestRunner::class)
class FilmShareTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * JUnit makes a new instance for each test, so each test starts its own relay here; `stop()`
     * ends it after the test.
     */
    private val relay = RelayStandIn.start()
    @After fun stop() = RelayStandIn.stop()

    /**
     * Each account gets its own two temporary folders, and its name is set only after its profile
     * loads.
     */
    private fun signedIn(name: String): HappierClient = runBlocking {
        HappierClient(AuthService.createAccount(relay, null).first, tmp.newFolder(), tmp.newFolder()).also {
            it.loadProfile(); it.setName(name)
        }
    }

    @Test fun filmGoesToAFriend() {
        val bob = signedIn("Боб")
        val karl = signedIn("Карл")
        val sid = runBlocking {
            // The friendship is added from both sides before Bob opens the chat.
            bob.addFriend(karl.me.value!!.id); karl.addFriend(bob.me.value!!.id)
            bob.peopleChat(bob.friends().first { it.id == karl.me.value!!.id })
        }
        val film = FoundMovie("Солярис", year = 1972, wikidata = 11000L)
        var sent: String? = null
        compose.setContent { FilmShareSheet(bob, film, rememberCoroutineScope(), { sent = it }, {}) }
        // The first toggleable entry under the forward list is taken as Karl's chat, the only chat
        // Bob has.
        compose.waitUntil(15_000) { compose.onAllNodes(isToggleable() and hasAnyAncestor(hasTestTag(FORWARD_LIST_TAG))).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(isToggleable() and hasAnyAncestor(hasTestTag(FORWARD_LIST_TAG)))[0].performClick()
        compose.onNodeWithTag(FORWARD_SEND_TAG).performClick()
        compose.waitUntil(15_000) { sent != null }
        // The message reaches Karl's client over the relay, outside the compose clock, so this
        // waits on real time.
        val end = System.currentTimeMillis() + 30_000
        var got: List<FilmLinks.Link> = emptyList()
        while (got.isEmpty() && System.currentTimeMillis() < end) {
            runBlocking { karl.loadLatest(sid) }
            // Rows are sorted by `seq` before normalizing, so items follow the relay's order.
            got = ChatNormalizer.normalize(karl.transcript(sid).value.rows.values.sortedBy { it.seq })
                .filterIsInstance<ChatItem.User>().flatMap { FilmLinks.find(it.text) }
            // Sleeps 200 ms between polls, which gives about 150 polls within the 30 s.
            if (got.isEmpty()) Thread.sleep(200)
        }
        assertEquals(listOf(FilmLinks.of(film)), got)
    }
}
