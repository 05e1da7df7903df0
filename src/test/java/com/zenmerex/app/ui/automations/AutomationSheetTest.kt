package com.zenmerex.app.ui.automations

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zenmerex.app.core.memory.OnlineComputerRule
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An automation through its sheet against the relay stand-in: made in the editor, its time edited, paused, run now (a run in its history), deleted; a history that failed to load is asked again. */
@RunWith(RobolectricTestRunner::class)
class AutomationSheetTest {
    /**
     * Order 0 makes this the outer rule, so it is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * runBlocking lets the polling blocks of waitUntil call the suspending listAutomations.
     */
    private fun saved(c: HappierClient) = runBlocking { c.listAutomations() }

    @Test fun makePauseRunDelete() {
        val c = online.client
        val mid = online.machineId
        // The null edit target opens the editor for a new automation, prefilled with the online
        // machine and /home.
        var target by mutableStateOf(EditTarget(null, AutomationPrefill(machineId = mid, directory = "/home")))
        var closed = false
        // Only the close callback is recorded; the other three callbacks do nothing.
        compose.setContent { AutomationSheet(c, target, { closed = true }, {}, {}, {}) }

        compose.onNode(hasText("Название")).performTextInput("Утренняя сводка")
        compose.onNode(hasText("Что сделать")).performTextInput("Собери планы на сегодня")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        // Saving does not finish at once, so the test polls for up to 10 seconds until an
        // automation appears.
        compose.waitUntil(10_000) { saved(c).isNotEmpty() }
        val made = saved(c).single()
        assertEquals("Собери планы на сегодня", made.prompt)
        // No time was typed, so the saved schedule is expected to be a daily cron at 9:00 in the
        // default time zone.
        assertEquals(HappierClient.Schedule.Cron("0 9 * * *", java.util.TimeZone.getDefault().id), made.schedule)

        target = EditTarget(made, AutomationPrefill())
        compose.onNodeWithText("Изменить").performClick()
        // Typing 10:30 is expected to give the cron line "30 10 * * *", with the minute field
        // before the hour.
        compose.onNode(hasText("Время, чч:мм")).performTextReplacement("10:30")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        compose.waitUntil(10_000) { saved(c).single().schedule == HappierClient.Schedule.Cron("30 10 * * *", java.util.TimeZone.getDefault().id) }
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.onNodeWithText("По расписанию").performClick()
        // The first tap on the schedule switch disables the automation, and the second tap enables
        // it again. Each change is checked on the saved copy.
        compose.waitUntil(10_000) { !saved(c).single().enabled }
        compose.onNodeWithText("По расписанию").performClick()
        compose.waitUntil(10_000) { saved(c).single().enabled }
        compose.onNodeWithText("Запустить сейчас").performClick()
        // The run is counted through the client's run list for this automation, and exactly one
        // run is expected.
        compose.waitUntil(10_000) { runBlocking { c.automationRuns(made.id) }.size == 1 }
        // The computer carried the run out: it wrote to a chat, which the history offers to open.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Открыть чат")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Удалить расписание").performScrollTo().performClick()
        // The second tap confirms the deletion. The list must then be empty, and the sheet must
        // call its close callback.
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(10_000) { saved(c).isEmpty() }
        compose.waitUntil(5_000) { closed }
    }

    /** A history that could not be read (the relay out of reach) says so; tapped with the relay back, it loads. */
    @Test fun historyFailsThenRetries() {
        val c = online.client
        // The automation is made directly through the client with a Manual schedule, so the sheet
        // opens on a saved automation and loads its history.
        runBlocking { c.saveAutomation(null, "Сводка", "Собери планы", HappierClient.Schedule.Manual, true, "claude", online.machineId, "/home", null) }
        val made = saved(c).single()
        // link(false) puts the relay out of reach before the sheet first asks for the history.
        RelayStandIn.current!!.link(false)
        compose.setContent { AutomationSheet(c, EditTarget(made, AutomationPrefill()), {}, {}, {}, {}) }
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("История не загрузилась")).fetchSemanticsNodes().isNotEmpty() }
        RelayStandIn.current!!.link(true)
        // Tapping the failure text is the retry. With the link restored, the empty-history text
        // must appear.
        compose.onNodeWithText("История не загрузилась").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Запусков ещё не было")).fetchSemanticsNodes().isNotEmpty() }
    }
}
