package com.zenmerex.app.ui.movies

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieDeck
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

/** The movies hub and a shelf over the client's films; a stored film's page and a note kept from it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1200dp")
class MoviesHubTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    @After fun stop() = RelayStandIn.stop()

    private fun client() = runBlocking {
        val (creds, _) = AuthService.createAccount(RelayStandIn.start(), null)
        HappierClient(creds, tmp.newFolder(), tmp.newFolder()).also { c ->
            c.movies.answerSoon(FoundMovie("Солярис", year = 1972, wikidata = 11000L), MovieStatus.Want, null).await()
        }
    }

    @Test fun hubShelfAndFilmPage() {
        val client = client()
        var shelf by mutableStateOf<MovieShelf?>(null)
        var opened by mutableStateOf<MovieItem?>(null)
        compose.setContent {
            ZenmeRexTheme(ThemeMode.Light, false) {
                val items by client.movies.items.collectAsState()
                val all = items.values.map { it.item }
                val film = opened
                val at = shelf
                when {
                    film != null -> MovieCardPage(client, null, MovieDeck.described(film, null), film, {}, {}, {}, {})
                    at != null -> MovieShelfPage(client, null, at, all, true, {}, { opened = it }, {}, {}, false, {})
                    else -> MoviesHome(client, null, all, true, 0, null, {}, null, {}, { shelf = it }, {}, {})
                }
            }
        }
        compose.onNodeWithText("Мои списки").assertExists()
        compose.onNodeWithContentDescription("${MovieStatus.Want.title}: ${films(1)}").performClick()
        compose.waitForIdle()
        assertEquals(MovieShelf.Want, shelf)
        compose.onNodeWithText("Солярис").performClick()
        compose.waitForIdle()
        assertEquals("Солярис", opened?.title)
        // The page shows the film as stored (the facts and ratings hosts are not reached here); a note typed on it is kept.
        compose.onNode(hasSetTextAction()).performTextInput("Пересмотреть зимой")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(10_000) { client.movies.items.value.values.single().item.note == "Пересмотреть зимой" }
    }
}
