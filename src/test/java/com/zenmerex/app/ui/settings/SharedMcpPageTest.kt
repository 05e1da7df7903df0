/*
 * Drives SharedMcpPage against a relay started by RelayStandIn and checks each UI action through
 * the same account. Each test's client() starts the relay, creates an account on it and builds a
 * HappierClient over temporary folders. The page's effect is then read back with c.mcpServers().
 * Page actions finish asynchronously, so the tests poll the account or the semantics tree for up
 * to 15 seconds. stop() after each test shuts the relay, so the next test's client starts its own.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Shared MCP servers of the account, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class SharedMcpPageTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Gives each client its own cache and media folders; JUnit removes them after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    @After fun stop() = RelayStandIn.stop()

    /**
     * The relay must be started first, because its address is the base passed to createAccount;
     * the second value of the pair is ignored.
     */
    private fun client(): HappierClient {
        val base = RelayStandIn.start()
        val (creds, _) = runBlocking { AuthService.createAccount(base, null) }
        return HappierClient(creds, tmp.newFolder("cache"), tmp.newFolder("media"))
    }

    /**
     * Matching is by substring, so a row whose text holds more than the given text still counts;
     * the wait throws if nothing appears within 15 s.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A server added by its command line reaches the account with its arguments and key; it is switched off, then deleted. */
    @Test fun addSwitchOffDelete() {
        val c = client()
        compose.setContent { Column { SharedMcpPage(c) } }
        compose.onNodeWithText("Добавить сервер").performClick()
        compose.onNodeWithTag("mcp-name").performTextInput("github")
        compose.onNodeWithTag("mcp-command").performTextInput("npx -y server-github")
        compose.onNodeWithTag("mcp-env").performTextInput("GITHUB_TOKEN=abc")
        compose.onNodeWithText("Добавить").performClick()
        waitFor("npx -y server-github")
        // single() fails if the sheet added no server or more than one.
        val added = runBlocking { c.mcpServers() }.single()
        // The command line is split on spaces: "npx -y server-github" gives command "npx" and args
        // ["-y", "server-github"], compared at once as a pair.
        assertEquals("npx" to listOf("-y", "server-github"), added.command to added.args)
        // The key line "GITHUB_TOKEN=abc" splits at '=' into the name GITHUB_TOKEN and the value
        // abc.
        assertEquals(mapOf("GITHUB_TOKEN" to "abc"), added.env)

        // Tapping the row switches the server; the wait polls the account until its enabled flag
        // reads false.
        compose.onNodeWithText("npx -y server-github").performClick()
        compose.waitUntil(15_000) { runBlocking { c.mcpServers() }.single().enabled.not() }

        // The row's delete button is found by a description that names the server; the next
        // "Удалить" confirms.
        compose.onNodeWithContentDescription("Удалить github").performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(15_000) { runBlocking { c.mcpServers() }.isEmpty() }
    }

    /** A server another device deleted is switched off here: the refusal stays told after the list reloads without it. */
    @Test fun failedSwitchStaysToldAfterReload() {
        val c = client()
        // Added through the client before the page is composed, so the page's first load lists it.
        runBlocking { c.addMcpServer("github", null, "npx", listOf("server-github"), null, emptyMap()) }
        compose.setContent { Column { SharedMcpPage(c) } }
        waitFor("npx server-github")
        // Deleted on the account while the page still shows the row, so the tap below targets a
        // server that no longer exists.
        runBlocking { c.deleteMcpServer(c.mcpServers().single().id) }
        compose.onNodeWithText("npx server-github").performClick()
        // Waits for the reload to drop the row; the refusal message must still be there
        // afterwards.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("npx server-github").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("На сервере этого нет", substring = true).assertExists()
    }

    /** An address that is not http(s), and a key line without "=", are refused in the sheet: nothing reaches the account. */
    @Test fun malformedEntriesRefused() {
        val c = client()
        compose.setContent { Column { SharedMcpPage(c) } }
        compose.onNodeWithText("Добавить сервер").performClick()
        // "Адрес" switches the sheet to the address form with the mcp-url field; "Команда" below
        // switches it back.
        compose.onNodeWithText("Адрес").performClick()
        compose.onNodeWithTag("mcp-name").performTextInput("remote")
        compose.onNodeWithTag("mcp-url").performTextInput("ftp://mcp.example.com")
        compose.onNodeWithText("Добавить").performClick()
        waitFor("Адрес начинается с https://")
        compose.onNodeWithText("Команда").performClick()
        compose.onNodeWithTag("mcp-command").performTextInput("npx server")
        // "TOKEN" has no '=', so the key line is refused.
        compose.onNodeWithTag("mcp-env").performTextInput("TOKEN")
        compose.onNodeWithText("Добавить").performClick()
        waitFor("нужно ИМЯ=значение")
        // After both refusals the account still holds no server.
        assertTrue(runBlocking { c.mcpServers() }.isEmpty())
    }
}
