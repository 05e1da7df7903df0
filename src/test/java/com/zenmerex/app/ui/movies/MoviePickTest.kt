/*
 * Drives the movie pick page under Robolectric against an in-process relay. One film is stored as
 * unsure through the client before the page is composed. The test then opens the «Не помню» deck,
 * answers the film and undoes twice, checking the client's `items` and `passes` flows after each
 * tap. `CatalogLoad` and `Decks` are built on the composition's coroutine scope, so their work
 * belongs to that composition. `stop` ends the relay after each test, so the next test starts its
 * own.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.AppRun.until
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.theme.ZenmeRexTheme
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The swipe deck: without a catalog the new films can't be dealt, and the «Не помню» deck still answers its films,
 *  pauses them and takes an answer back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1200dp")
class MoviePickTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    @After fun stop() = RelayStandIn.stop()

    @Test fun unsureFilmAnsweredWhileTheCatalogIsNotToBeHad() {
        val client = runBlocking {
            // `createAccount` returns a pair, and only its credentials are kept. The relay started
            // here is the one `stop` ends.
            val (creds, _) = AuthService.createAccount(RelayStandIn.start(), null)
            HappierClient(creds, tmp.newFolder(), tmp.newFolder()).also {
                // The answer is awaited before anything is composed. That way the unsure deck
                // already counts one film when the page first reads it, which the «Не помню · 1»
                // label tapped below depends on.
                it.movies.answerSoon(FoundMovie("Солярис", year = 1972, wikidata = 11000L), MovieStatus.Unsure, null).await()
            }
        }
        compose.setContent {
            ZenmeRexTheme(ThemeMode.Light, false) {
                val scope = rememberCoroutineScope()
                MoviePickPage(client, remember { CatalogLoad(client, scope) }, remember { Decks(client, scope) },
                    MovieDeck.Mode.New, {}, { _, _ -> })
            }
        }
        // The catalog load is expected to fail in this setup, and the page says so before the
        // unsure deck is opened.
        compose.waitForText("Каталог не загрузился")
        compose.onNodeWithText("Не помню · 1").performClick()
        compose.waitForText("Солярис")
        compose.onNodeWithText("Хочу").performClick()
        // `until` keeps polling until exactly one stored film reads Want. `singleOrNull` yields
        // null while there are zero or several matches.
        until { client.movies.items.value.values.singleOrNull { it.item.state == MovieStatus.Want } }
        // «Отменить» brings the film back unsure; «Не смотрел» then pauses it (the "already seen" pass), and
        // «Отменить» takes the pause back.
        compose.onNodeWithContentDescription("Отменить").performClick()
        compose.waitUntil(10_000) { client.movies.items.value.values.single().item.state == MovieStatus.Unsure }
        compose.onNodeWithText(MovieStatus.Skip.title).performClick()
        compose.waitUntil(10_000) { client.movies.passes.value.isNotEmpty() }
        compose.onNodeWithContentDescription("Отменить").performClick()
        compose.waitUntil(10_000) { client.movies.passes.value.isEmpty() }
    }
}
