/*
 * Drives PlansScreen with Compose test actions over the client that OnlineComputerRule provides,
 * and checks the results in the client's plans store rather than on screen. The helper stored
 * reads that store. Each wait polls it, because a tap only starts a save that lands in the store
 * later. The second test saves an automation before setContent, so it already exists when the
 * screen first loads its plans.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.zenmerex.app.core.memory.OnlineComputerRule
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.automations.saveAutomation
import java.time.LocalDate
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The plans screen against the relay stand-in: an item added, moved off its day and deleted; a work automation among the plans opens its schedule sheet. */
@RunWith(RobolectricTestRunner::class)
class PlansScreenTest {
    /**
     * Order 0 makes this the outer rule, so the online client is set up before the compose rule
     * starts and is torn down after it.
     */
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Reads the current items map, drops entries with no item, and returns the first item with
     * this exact title, or null while it has not arrived, so a waitUntil can keep polling.
     */
    private fun stored(title: String) = online.client.plans.items.value.values.mapNotNull { it.item }.firstOrNull { it.title == title }

    /**
     * Polls for up to 15 seconds until some node's text equals text exactly, since hasText does
     * not match substrings by default.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun addMoveDelete() {
        compose.setContent { PlansScreen(online.client, onBack = {}) }
        compose.onNodeWithContentDescription("Добавить в планы").performClick()
        compose.onNodeWithTag("plans-new-title").performTextInput("Позвонить")
        compose.onNodeWithText("Добавить").performClick()
        // A new item must be dated today: its at has to begin with LocalDate.now() in ISO form,
        // yyyy-MM-dd, followed by any time part.
        compose.waitUntil(10_000) { stored("Позвонить")?.at?.startsWith(LocalDate.now().toString()) == true }

        compose.onNodeWithText("Позвонить").performClick()
        compose.onNodeWithContentDescription("Редактировать").performClick()
        compose.onNodeWithText("Без даты").performClick()
        // «Без даты» clears the date, so the stored item's at becomes null.
        compose.waitUntil(10_000) { stored("Позвонить")?.let { it.at == null } == true }
        // The delete button may lie below the visible part of the editor, so it is scrolled to
        // first. The wait then checks that the item is archived, not that it has left the map.
        compose.onNodeWithText("Удалить").performScrollTo().performClick()
        compose.waitUntil(10_000) { stored("Позвонить")?.archived == true }
    }

    @Test fun workAutomationOpensItsSheet() {
        // The cron "0 9 * * *" (nine o'clock every day) is paired with the device's own zone id.
        val tz = TimeZone.getDefault().id
        runBlocking {
            online.client.saveAutomation(null, "Сводка", "Собери планы", HappierClient.Schedule.Cron("0 9 * * *", tz), true, "claude", online.machineId, "/home", null)
        }
        compose.setContent { PlansScreen(online.client, onBack = {}) }
        compose.onNodeWithText("Все").performClick()
        waitForText("Сводка")
        // Takes the first match, because hasText("Сводка") may match more than one node.
        compose.onAllNodes(hasText("Сводка"))[0].performClick()
        compose.onNodeWithText("Изменить расписание").performScrollTo().performClick()
        waitForText("Запустить сейчас")
    }
}
