package com.zenmerex.app.ui.memory

import android.app.Application
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.AndroidPrefStore
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.memory.onlineComputer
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

/** The «Память» section as the shell opens it, against the relay stand-in and its computer. */
@RunWith(RobolectricTestRunner::class)
class MemoryScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private var client: HappierClient? = null
    private val prefs by lazy {
        AppPrefs(AndroidPrefStore(ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("t", 0)))
    }

    @After fun stop() {
        client?.stop(false)
        RelayStandIn.stop()
    }

    /** An assistant and the block «Гостиная» (with [areas] saved on it) on the computer; the blocks page open. */
    private fun blocksPage(vararg areas: String): Triple<HappierClient, String, MemoryBlocks.Block> {
        val (c, mid) = runBlocking { onlineComputer(tmp.newFolder()) }
        client = c
        val block = runBlocking {
            c.createAssistant(mid, "Луна", "", "claude", null, null, null, Assistants.MemoryMode.Own) {}
            MemoryBlocks.create(c, mid, "Гостиная").also { b ->
                areas.forEach { MemoryBlocks.saveArea(c, mid, b.id, null, it, listOf(MemoryBlocks.Part.Ready("работа"))) }
            }
        }
        compose.setContent { MemoryScreen(c, prefs, onDive = { _, _ -> }) }
        compose.onNode(hasText("Общая память")).performClick()
        waitFor("Гостиная", 15_000)
        return Triple(c, mid, block)
    }

    private fun waitFor(text: String, ms: Long = 10_000) =
        compose.waitUntil(ms) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** The 3D scene never says it is ready here (no WebGL): once the spheres are in, the page's 15 s wait passes on
     *  the test's clock (frame by frame it took 20-36 s of a loaded machine) and the spheres show as a list. */
    private fun sceneGivesWayToTheList() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        compose.mainClock.advanceTimeBy(15_000)
        waitFor("Открыть чат")
    }

    private fun areasOn(c: HappierClient, mid: String, b: MemoryBlocks.Block) =
        runBlocking { MemoryBlocks.areas(c, mid, b.id) }.areas

    /** The connectome map: each assistant's sphere of memory on its computer, and a tap on it leads to its chat. */
    @Test fun connectomeShowsTheAssistantsSphere() {
        val (c, mid) = runBlocking { onlineComputer(tmp.newFolder()) }
        client = c
        runBlocking { c.createAssistant(mid, "Луна", "", "claude", null, null, null, Assistants.MemoryMode.Own) {} }
        compose.waitUntil(10_000) { Connectome.assistantsOf(c).isNotEmpty() }
        var dived: String? = null
        compose.setContent { MemoryScreen(c, prefs, onDive = { id, _ -> dived = id }) }
        compose.onNode(hasText("Коннектом")).performClick()
        sceneGivesWayToTheList()
        compose.onNode(hasText("Открыть чат")).performClick()
        assertEquals(Connectome.assistantsOf(c).single().session.id, dived)
    }

    /** Shared memory: the blocks of the assistant's computer are listed, and a block opens on the map. */
    @Test fun blockOpensOnTheMap() {
        blocksPage()
        compose.onAllNodes(hasText("Гостиная")).onFirst().performClick()
        compose.onNode(hasText("Открыть на карте")).performScrollTo().performClick()
        sceneGivesWayToTheList()
    }

    /** Readers: from the block's sheet, «Кто читает» lists the computer's assistants and a tap makes one read the block. */
    @Test fun readerIsSwitchedOn() {
        val (c, mid, block) = blocksPage()
        compose.onAllNodes(hasText("Гостиная")).onFirst().performClick()
        waitFor("Кто читает")
        compose.onNode(hasText("Кто читает")).performClick()
        waitFor("не читает")
        compose.onNode(hasText("Луна")).performClick()
        waitFor("читает")
        assertEquals(1, runBlocking { MemoryBlocks.list(c, mid) }.single { it.id == block.id }.readers.size)
    }

    /** Area editor: a new area gets a name and a ready theme, the search by meaning says when it is not ready, and it is saved. */
    @Test fun newAreaIsBuiltAndSaved() {
        val (c, mid, block) = blocksPage()
        compose.onNode(hasText("Создать область...")).performClick()
        compose.onNode(hasText("Создать область")).performClick()
        waitFor("Работа")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Студия")
        compose.onNode(hasText("Работа")).performClick()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("железо")
        compose.onNode(hasText("Найти")).performClick()
        waitFor("Поиск по смыслу на этом компьютере ещё не готов — попробуйте позже.")
        compose.onNode(hasText("Сохранить")).performScrollTo().performClick()
        compose.waitUntil(10_000) { areasOn(c, mid, block).isNotEmpty() }
        val saved = areasOn(c, mid, block).single()
        assertEquals("студия" to listOf(MemoryBlocks.Part.Ready("работа")), saved.name to saved.parts)
    }

    /** Area editor: an own area is renamed, then deleted. */
    @Test fun areaIsRenamedThenDeleted() {
        val (c, mid, block) = blocksPage("Студия")
        compose.onNode(hasText("Создать область...")).performClick()
        waitFor("Студия")
        compose.onNode(hasText("Студия")).performClick()
        waitFor("Удалить")
        compose.onAllNodes(hasSetTextAction())[0].apply { performTextClearance(); performTextInput("Мастерская") }
        compose.onNode(hasText("Сохранить")).performScrollTo().performClick()
        compose.waitUntil(10_000) { areasOn(c, mid, block).single().name == "мастерская" }

        compose.onNode(hasText("Создать область...")).performClick()
        waitFor("Мастерская")
        compose.onNode(hasText("Мастерская")).performClick()
        waitFor("Удалить")
        compose.onNode(hasText("Удалить")).performScrollTo().performClick()
        compose.waitUntil(10_000) { areasOn(c, mid, block).isEmpty() }
    }

    /** What one assistant sees: a sensitive theme switched on is saved into its open list; switched off again, the list is the default and is sent as none. */
    @Test fun sensitiveThemeIsOpenedAndClosedForOneAssistant() {
        val (c, mid, luna, block) = readBlockOpen()
        compose.onNode(hasText("Здоровье")).performScrollTo().performClick()
        compose.waitUntil(10_000) { "здоровье" in runBlocking { MemoryBlocks.list(c, mid) }.single().openTo(luna) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("открыто")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Здоровье")).performScrollTo().performClick()
        compose.waitUntil(10_000) { runBlocking { MemoryBlocks.list(c, mid) }.single { it.id == block.id }.access.isEmpty() }
    }

    /** An assistant reading «Гостиная»; the page open on what it sees of the block. */
    private fun readBlockOpen(): Quad {
        val (c, mid) = runBlocking { onlineComputer(tmp.newFolder()) }
        client = c
        runBlocking { c.createAssistant(mid, "Луна", "", "claude", null, null, null, Assistants.MemoryMode.Own) {} }
        compose.waitUntil(10_000) { Connectome.assistantsOf(c).isNotEmpty() }
        val luna = Assistants.avatarKey(Connectome.assistantsOf(c).single().session)!!
        val block = runBlocking { MemoryBlocks.create(c, mid, "Гостиная").let { MemoryBlocks.setReaders(c, mid, it.id, listOf(luna)) } }
        compose.setContent { MemoryScreen(c, prefs, onDive = { _, _ -> }) }
        compose.onNode(hasText("Общая память")).performClick()
        waitFor("Гостиная", 15_000)
        compose.onAllNodes(hasText("Гостиная")).onFirst().performClick()
        waitFor("Луна")
        compose.onNode(hasText("Луна")).performClick()
        waitFor("Создать область")
        return Quad(c, mid, luna, block)
    }

    private data class Quad(val c: HappierClient, val mid: String, val luna: String, val block: MemoryBlocks.Block)

    /** An area made from one assistant's sheet («Что видит») is opened to that assistant as it is saved. */
    @Test fun areaFromAssistantSheetIsOpenedToIt() {
        val (c, mid, luna, block) = readBlockOpen()
        compose.onNode(hasText("Создать область")).performScrollTo().performClick()
        waitFor("Работа")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Студия")
        compose.onNode(hasText("Работа")).performClick()
        compose.onNode(hasText("Сохранить")).performScrollTo().performClick()
        compose.waitUntil(10_000) { areasOn(c, mid, block).isNotEmpty() }
        val area = areasOn(c, mid, block).single()
        compose.waitUntil(10_000) { area.id in runBlocking { MemoryBlocks.list(c, mid) }.single().openTo(luna) }
        // The sheet comes back with the new area among the assistant's own ones.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Из чего она собрана")).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodes(hasText("Студия")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** A name another area of the block has is refused in the editor, which stays open with the computer's reason. */
    @Test fun takenAreaNameIsShown() {
        blocksPage("Студия")
        compose.onNode(hasText("Создать область...")).performClick()
        compose.onNode(hasText("Создать область")).performClick()
        waitFor("Работа")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("студия")
        compose.onNode(hasText("Работа")).performClick()
        compose.onNode(hasText("Сохранить")).performScrollTo().performClick()
        waitFor(MemoryBlocks.NameTaken().message!!)
    }
}
