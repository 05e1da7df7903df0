package com.zenmerex.app.ui.memory

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** «Память» as the app's start reaches it: signed in on the relay stand-in, the Apps space's tile opens the section. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MemoryFromStartTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    @Test fun appsTileOpensMemory() {
        AppRun.signedIn(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use { openMemory() }
    }

    private fun openMemory() {
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText("Приложения") or hasContentDescription("Приложения"), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodes(hasText("Приложения") or hasContentDescription("Приложения"), useUnmergedTree = true).onFirst().performClick()
        compose.waitForText("Память")
        compose.onAllNodes(hasText("Память"), useUnmergedTree = true).onFirst().performClick()
        compose.waitForText("Общая память")
        compose.waitForText("Коннектом")
    }

    /** An assistant on the chat's computer (its memory the place of the blocks); gives the client and the computer. */
    private fun withAssistant(): Pair<HappierClient, String> {
        AppRun.signedInWithChat(relay.url)
        val client = AppRun.app.container.client.value!!
        val mid = AppRun.until { client.machines.value.keys.firstOrNull() }
        runBlocking { client.createAssistant(mid, "Луна", "", "claude", null, null, null, Assistants.MemoryMode.Own) {} }
        AppRun.until { Connectome.assistantsOf(client).firstOrNull() }
        return client to mid
    }

    /** With no block yet, «Создать область...» on «Общая память» makes «Мой коннектом» on the computer, and the page lists it. */
    @Test fun firstAreaMakesTheBlock() {
        val (client, mid) = withAssistant()
        ActivityScenario.launch(MainActivity::class.java).use {
            openMemory()
            compose.onAllNodes(hasText("Общая память"), useUnmergedTree = true).onFirst().performClick()
            compose.tap(hasText("Создать область..."))
            compose.waitForText("Мой коннектом")
            assertEquals("Мой коннектом", runBlocking { MemoryBlocks.list(client, mid) }.single().title)
        }
    }

    /** A block's sheet renames it through «Название» (a sheet with a text field: run at 320dp, see the brief's note). */
    @Test @Config(qualifiers = "w320dp-h891dp-xxhdpi") fun blockIsRenamed() {
        val (client, mid) = withAssistant()
        runBlocking { MemoryBlocks.create(client, mid, "Мой коннектом") }
        ActivityScenario.launch(MainActivity::class.java).use {
            openMemory()
            compose.onAllNodes(hasText("Общая память"), useUnmergedTree = true).onFirst().performClick()
            compose.tap(hasText("Мой коннектом"))
            compose.tap(hasText("Название"))
            compose.onNode(hasSetTextAction()).performTextReplacement("Дом")
            compose.tap(hasText("Готово"), scroll = false)
            compose.waitUntil(20_000) { runBlocking { MemoryBlocks.list(client, mid) }.single().title == "Дом" }
        }
    }

    /** An assistant on the chat's computer whose memory knows «Кот Барсик» (35 records); [then] runs on its card, opened from the map. */
    private fun withCatCard(then: (HappierClient, String) -> Unit) {
        val (client, mid) = withAssistant()
        val key = AppRun.until { Connectome.assistantsOf(client).firstOrNull()?.let { Assistants.avatarKey(it.session) } }
        val relayNow = RelayStandIn.current!!
        relayNow.computer.learn(relayNow.store.accounts.values.first { mid in it.machines }, key, "e-CAT", "topic", "Кот Барсик", (1..35).map { "Факт №$it" })
        ActivityScenario.launch(MainActivity::class.java).use {
            openMemory()
            compose.onAllNodes(hasText("Коннектом"), useUnmergedTree = true).onFirst().performClick()
            // No WebGL here: the scene's 15 s wait passes on the test's clock and the spheres show as a list.
            AppRun.until { compose.mainClock.advanceTimeBy(5_000); compose.onAllNodes(hasText("Кот Барсик")).fetchSemanticsNodes().firstOrNull() }
            compose.onAllNodes(hasText("Кот Барсик")).onFirst().performClick()
            compose.waitForText("Факт №30")
            then(client, mid)
        }
    }

    /** The card shows the first 30 of the engram's 35 records; «Ещё записи» brings the rest. */
    @Test fun engramCardLoadsMoreRecords() = withCatCard { _, _ ->
        compose.onNode(hasText("Ещё записи")).performScrollTo().performClick()
        compose.waitForText("Факт №35")
    }

    /** «В общую память» on the card: with no block on the computer yet, «Мой коннектом» is made and the engram goes into it;
     *  «Отменить» under the notice undoes the share (the block is empty again). */
    @Test fun engramCardIsSharedIntoABlockAndUndone() = withCatCard { client, mid ->
        compose.onAllNodes(hasText("В общую память")).onFirst().performClick()
        compose.waitForText("«Мой коннектом» — новая общая память")
        compose.onNode(hasText("Отправить")).performClick()
        compose.waitForText("«Кот Барсик» — в общей памяти")
        assertEquals(1, runBlocking { MemoryBlocks.list(client, mid) }.single().entities)
        compose.onNode(hasText("Отменить")).performScrollTo().performClick()
        compose.waitUntil(20_000) { runBlocking { MemoryBlocks.list(client, mid) }.single().entities == 0 }
    }

    /** «Кто её читает» in the share sheet: a tap on another assistant of the computer adds it to the block's readers. */
    @Test fun shareSheetAddsAReader() = withCatCard { client, mid ->
        runBlocking { client.createAssistant(mid, "Сол", "", "claude", null, null, null, Assistants.MemoryMode.Own) {} }
        val sol = AppRun.until { Connectome.assistantsOf(client).firstOrNull { it.name == "Сол" }?.let { Assistants.avatarKey(it.session) } }
        compose.onAllNodes(hasText("В общую память")).onFirst().performClick()
        compose.tap(hasText("Сол") and hasText("см. правило для этого блока"))
        compose.onNode(hasText("Отправить")).performClick()
        compose.waitForText("«Кот Барсик» — в общей памяти")
        assertEquals(true, runBlocking { MemoryBlocks.list(client, mid) }.single().readBy(sol))
    }
}
