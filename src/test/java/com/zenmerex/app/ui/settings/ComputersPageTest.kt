package com.zenmerex.app.ui.settings

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.core.update.NodeUpdateState
import com.zenmerex.app.ui.shell.Space
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings → «Компьютеры» from the start, with the computer stand-in linked to the account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ComputersPageTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    private fun tap(node: SemanticsMatcher, scroll: Boolean = true) {
        compose.tap(node, scroll)
        compose.waitForIdle()
    }

    /** Apps → Settings → «Компьютеры» → the stand-in computer's page; [then] gets the computer's id. */
    private fun onComputerPage(then: (String) -> Unit) {
        AppRun.signedInWithChat(relay.url)
        val client = AppRun.app.container.client.value!!
        val id = AppRun.until { client.machines.value.values.firstOrNull { it.active }?.id }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Работа")
            compose.onNode(hasContentDescription(Space.Apps.label, substring = true) and
                SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            compose.onNodeWithContentDescription("Настройки").performClick()
            tap(hasText("Компьютеры"))
            tap(hasText("Stand-in computer"))
            compose.waitForText("Консоль")
            then(id)
        }
    }

    /** The node service restarts (the computer answers "done"); «Модули» lists the module installed there and opens its page (no modules on Linux). */
    @Test fun restartAndModules() = onComputerPage { id ->
        runBlocking { NodeModules.install(AppRun.app.container.client.value!!, id, "stt") }
        tap(hasText("Перезапустить ZenmeRex"))
        tap(hasText("Перезапустить"), scroll = false)
        AppRun.until { compose.mainClock.advanceTimeBy(500); compose.onAllNodes(hasText("Компьютер снова на связи")).fetchSemanticsNodes().firstOrNull() }
        tap(hasText("Готово"), scroll = false)
        tap(hasText("Модули"))
        tap(hasText("stt"))
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Установлено", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForText("Недоступно на Linux")
    }

    /** The computer has no agent CLI: the first is installed there, its version shows, and «Войти» opens its sign-in in the computer's terminal. */
    @Test fun agentInstallAndSignIn() = onComputerPage {
        tap(hasText("Установить"))
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("1.0.0", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        tap(hasText("Войти"))
        compose.waitForText("Вход в Codex")
    }

    /** A computer gone off line is removed from the account on its page, after the confirmation. */
    @Test fun offlineComputerRemoved() = onComputerPage { id ->
        val relay = RelayStandIn.current!!
        val account = relay.store.accounts.values.first { id in it.machines }
        relay.computer.unlink(account, account.machines.getValue(id))
        relay.changed(account, null, JsonObject(mapOf("t" to JsonPrimitive("update-machine"), "machineId" to JsonPrimitive(id))))
        tap(hasText("Удалить компьютер из списка"))
        tap(hasText("Удалить компьютер"), scroll = false)
        AppRun.until<Boolean> { (id !in AppRun.app.container.client.value!!.machines.value && id !in account.machines).takeIf { it } }
    }

    /** «Проверить и починить» runs the machine doctor on the computer and lists its findings. */
    @Test fun machineDoctor() = onComputerPage {
        tap(hasText("Проверить и починить"))
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("machine-doctor")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Waits, running the page's polls, until [text] shows. */
    private fun shown(text: String) = AppRun.until { compose.mainClock.advanceTimeBy(500); compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().firstOrNull() }

    /** The computer reports a newer ZenmeRex: «Обновить» on its page asks it, and the computer takes the command. */
    @Test fun nodeUpdateAsked() = onComputerPage { id ->
        val state = NodeUpdateState("1.0.0-w1", "1.1.0-w1", checkedAt = System.currentTimeMillis())
        runBlocking { AppRun.app.container.client.value!!.kvSet(NodeUpdateState.stateKey(id), state.toValue(), -1) }
        shown("Обновить")
        tap(hasText("Обновить"))
        shown("Компьютер принял команду")
    }

    /** An agent answers on the computer: «Обновить» asks first in the update sheet, and «Прервать и обновить» sends the command. */
    @Test fun nodeUpdateWhileAnAgentAnswers() = onComputerPage { id ->
        val client = AppRun.app.container.client.value!!
        val state = NodeUpdateState("1.0.0-w1", "1.1.0-w1", checkedAt = System.currentTimeMillis())
        runBlocking { client.kvSet(NodeUpdateState.stateKey(id), state.toValue(), -1) }
        val sid = client.sessions.value.keys.first()
        val relay = RelayStandIn.current!!
        relay.sockets.send(relay.store.accounts.values.first { id in it.machines }, "ephemeral", JsonObject(mapOf("type" to JsonPrimitive("activity"),
            "id" to JsonPrimitive(sid), "active" to JsonPrimitive(true), "activeAt" to JsonPrimitive(System.currentTimeMillis()), "thinking" to JsonPrimitive(true))))
        AppRun.until { client.sessions.value[sid]?.isWorking?.takeIf { it } }
        shown("Обновить")
        tap(hasText("Обновить"))
        shown("сейчас?")
        tap(hasText("Прервать и обновить"), scroll = false)
        shown("Компьютер принял команду")
    }

    /** A limits reading the computer sent shows on «Подписки и лимиты» after «Обновить лимиты», with its window. */
    @Test fun usageReadingShown() = onComputerPage { id ->
        val store = RelayStandIn.current!!.store
        val reading = Json.parseToJsonElement("""{"providerId":"claude","planLabel":"max","fetchedAtMs":${System.currentTimeMillis()},"meters":[{"meterId":"five_hour","utilizationPct":42}]}""")
        val sealed = AccountScoped.seal(reading, AppRun.app.container.client.value!!.creds.machineKey, AccountScoped.KIND_PROVIDER_USAGE)
        synchronized(store) { store.records(store.accounts.values.first { id in it.machines }, "usage")["u1"] = JsonObject(mapOf("id" to JsonPrimitive("u1"), "value" to JsonPrimitive(sealed))) }
        tap(hasText("Подписки и лимиты"))
        tap(hasContentDescription("Обновить лимиты"), scroll = false)
        shown("5 часов")
        shown("Max")
    }
}
