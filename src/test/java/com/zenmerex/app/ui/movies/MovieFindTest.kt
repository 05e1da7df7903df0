/*
 * One account puts two films on its own list, Солярис as wanted and Сталкер as watched, and waits
 * for both answers before composing. The search page is composed over those items, collected from
 * `client.movies.items`. `MovieIndex` is rebuilt only when that item list changes, and a
 * `CatalogLoad` is remembered for the composition. Typing one wrong letter must show Солярис and
 * not Сталкер, and a click must hand Солярис to `onOpen`.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieIndex
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.theme.ZenmeRexTheme
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Search finds the user's own films by a near spelling, even while the catalog is not to be had. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1200dp")
class MovieFindTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Each test starts its relay inside `runBlocking`, and this stops it afterwards.
     */
    @After fun stop() = RelayStandIn.stop()

    @Test fun ownFilmFoundByANearName() {
        val client = runBlocking {
            val (creds, _) = AuthService.createAccount(RelayStandIn.start(), null)
            HappierClient(creds, tmp.newFolder(), tmp.newFolder()).also { c ->
                c.movies.answerSoon(FoundMovie("Солярис", year = 1972), MovieStatus.Want, null).await()
                c.movies.answerSoon(FoundMovie("Сталкер", year = 1979), MovieStatus.Watched, null).await()
            }
        }
        var opened: MovieItem? = null
        compose.setContent {
            ZenmeRexTheme(ThemeMode.Light, false) {
                // Collected as state, so a change to the shelf recomposes the page.
                val items by client.movies.items.collectAsState()
                val all = items.values.map { it.item }
                val scope = rememberCoroutineScope()
                // Remembered without keys, so one catalog loader lives for the whole composition.
                val catalog = remember { CatalogLoad(client, scope) }
                // Keyed on `all`, so the index is built again only when the list of items changes.
                MovieFindPage(client, catalog, MovieShelf.Want, all, true, remember(all) { MovieIndex(all) }, search = true,
                    onBack = {}, onOpen = { _, item -> opened = item }, onManual = {})
            }
        }
        // One letter off is still the film; the other film does not answer.
        compose.onNode(hasSetTextAction()).performTextInput("Соларис")
        // Waits up to 10 s for the misspelled query "Соларис" to surface the title.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Солярис")).fetchSemanticsNodes().isNotEmpty() }
        // The film that is farther from the query must not appear.
        compose.onNodeWithText("Сталкер").assertDoesNotExist()
        compose.onNodeWithText("Солярис").performClick()
        // Opening passes the item itself, so the title comes straight from the shelf entry.
        assertEquals("Солярис", opened?.title)
    }
}
