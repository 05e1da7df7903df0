package com.zenmerex.app.ui.apps

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** «Коннекторы» as the app's start reaches them: the Apps space's tile opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ConnectorsFromStartTest {
    /**
     * One relay serves every test in the class, and its url is what sign-in uses.
     */
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    /**
     * An empty compose rule starts no activity, so MainActivity is launched by hand after the
     * relay already holds the account, the computer and the offer.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    /** A server found in the store installed on the computer into every shell it offers; its page shows it wired. */
    @Test fun storeServerInstalledAndItsPage() {
        AppRun.signedInWithChat(relay.url)
        val client = AppRun.app.container.client.value!!
        // This waits until the client knows a machine and takes the first key as the computer to
        // install on.
        val mid = AppRun.until { client.machines.value.keys.firstOrNull() }
        runBlocking { // the computer's Codex CLI: a shell to wire servers into
            AgentInstall.calls(client, mid).call("capabilities.invoke", jsonOf("method" to "start", "params" to jsonOf(
                "spec" to jsonOf("kind" to "provider.cli.install.v1", "params" to jsonOf("providerId" to "codex")))), 30_000L)
        }
        val relayNow = RelayStandIn.current!!
        // The offer goes to the account whose machines include this computer, so its store search
        // finds «github».
        relayNow.computer.offer(relayNow.store.accounts.values.first { mid in it.machines }, "github")
        ActivityScenario.launch(MainActivity::class.java).use {
            // The Apps tab is matched by its text or its content description, whichever the shell
            // shows.
            compose.tap(hasText("Приложения") or hasContentDescription("Приложения"), scroll = false)
            compose.tap(hasText("Коннекторы"), scroll = false)
            compose.tap(hasText("Магазин"), scroll = false)
            compose.onNode(hasSetTextAction()).performTextInput("git")
            compose.tap(hasText("github"))
            compose.tap(hasText("Установить…"), scroll = false)
            compose.tap(hasText("Дальше", substring = true), scroll = false)
            compose.tap(hasText("Установить на 1 компьютер"), scroll = false)
            compose.tap(hasText("Готово"), scroll = false)
            compose.tap(hasText("github"))
            compose.waitForText("Проверить сейчас")
            // The pair holds the shell ids the single installed server is wired into and the ids
            // of all shells the computer has. single() fails unless exactly one server is
            // installed.
            val shells = runBlocking { MachineConnectors.list(client, mid) }.let { l -> l.servers.single().shells.map { it.first } to l.shells.map { it.id } }
            assertEquals(shells.second.sorted(), shells.first.sorted())
            // One «подключён» label is expected for each shell the computer has.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("подключён")).fetchSemanticsNodes().size == shells.second.size }
        }
    }
}
