package com.zenmerex.app.ui.movies

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.ui.shell.Space
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The movies as the app's start reaches them (Apps → «Фильмы»): the hub, a shelf, a stored film's page and a note kept from it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MoviesHubTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    @Test fun hubShelfAndFilmPage() {
        AppRun.signedIn(relay.url)
        val client = AppRun.app.container.client.value!!
        runBlocking { client.movies.answerSoon(FoundMovie("Солярис", year = 1972, wikidata = 11000L), MovieStatus.Want, null).await() }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap(hasContentDescription(Space.Apps.label, substring = true) and
                SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab), scroll = false)
            compose.tap(hasContentDescription("Фильмы"), scroll = false)
            compose.tap(hasContentDescription("${MovieStatus.Want.title}: ${films(1)}"))
            compose.tap(hasText("Солярис"))
            // The page shows the film as stored (the facts and ratings hosts are not reached here); a note typed on it is kept.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Пара слов для себя")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).performTextInput("Пересмотреть зимой")
            compose.tap(hasText("Сохранить"))
            compose.waitUntil(20_000) { client.movies.items.value.values.single().item.note == "Пересмотреть зимой" }
        }
    }
}
