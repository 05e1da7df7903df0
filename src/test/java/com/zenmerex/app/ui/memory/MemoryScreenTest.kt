package com.zenmerex.app.ui.memory

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.AndroidPrefStore
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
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

    /** Shared memory: the blocks of the assistant's computer are listed, and an own area saved on one shows in its sheet. */
    @Test fun blocksOfTheComputerAreListed() {
        val (c, mid) = runBlocking { onlineComputer(tmp.newFolder()) }
        client = c
        val block = runBlocking {
            c.createAssistant(mid, "Луна", "", "claude", null, null, null, Assistants.MemoryMode.Own) {}
            MemoryBlocks.create(c, mid, "Гостиная").also {
                MemoryBlocks.saveArea(c, mid, it.id, null, "Студия", listOf(MemoryBlocks.Part.Ready("работа")))
            }
        }
        compose.setContent { MemoryScreen(c, prefs, onDive = { _, _ -> }) }
        compose.onNode(hasText("Общая память")).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Гостиная")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Создать область...")).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Студия")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Гостиная", runBlocking { MemoryBlocks.list(c, mid) }.single { it.id == block.id }.title)
    }
}
