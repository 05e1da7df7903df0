/*
 * Checks that choosing the Durak tile and «Новая партия» in GamesScreen creates a card table on
 * the relay and opens its lobby. The client is a fresh account on RelayStandIn with no linked
 * computer, and @After stops the relay. The test passes once «Начать» shows and the client's
 * tables hold exactly one table, of kind Durak.
 */
package com.zenmerex.app.ui.games

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.sync.HappierClient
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

/** A new card table from the games hub: the Durak tile, «Новая партия», and the new table's lobby opens over the relay's table. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1400dp")
class NewTableTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Stops the relay after each test.
     */
    @After fun stop() = RelayStandIn.stop()

    @Test fun newDurakTableOpensItsLobby() {
        // Creates the account on a newly started relay and starts a client with two fresh
        // temporary folders.
        val client = runBlocking { HappierClient(AuthService.createAccount(RelayStandIn.start(), null).first, tmp.newFolder(), tmp.newFolder()).also { it.start() } }
        compose.setContent { GamesScreen(client) }
        compose.onNodeWithText("Дурак").performClick()
        compose.onNodeWithText("Новая партия").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Начать")).fetchSemanticsNodes().isNotEmpty() }
        // single() also asserts that exactly one table exists.
        assertEquals(TableRules.Kind.Durak, client.allTables.value.values.single().kind)
    }
}
