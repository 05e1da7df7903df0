package com.zenmerex.app.ui.plans

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MessageSources
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.plans.AssistantPlans
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** «Планы» as the app's start reaches it: the Apps space's tile opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlansFromStartTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    /** Today's task ticked done from its mark in the list. */
    @Test fun taskTicked() {
        AppRun.signedIn(relay.url)
        // The start's first read of the plans ends before one is saved, so it cannot drop it.
        val plans = AppRun.until { AppRun.app.container.client.value!!.plans.takeIf { it.loaded.value } }
        runBlocking { plans.save(PlanItem.made(PlanType.Task, "Позвонить", at = LocalDate.now().toString())) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap(hasText("Приложения") or hasContentDescription("Приложения"), scroll = false)
            compose.tap(hasText("Планы"), scroll = false)
            compose.tap(hasContentDescription("Отметить «Позвонить» сделанным"), scroll = false)
            compose.waitUntil(20_000) { plans.items.value.values.any { it.item?.title == "Позвонить" && it.item?.done == true } }
        }
    }

    /** The assistants' layer: a new claude assistant's night work shows among the plans, and so does a message on its
     *  chat's schedule whose meta names its source (an automation's run). */
    @Test fun nightWorkAndAScheduledRunInTheAssistantsLayer() {
        AppRun.signedInWithChat(relay.url)
        val client = AppRun.app.container.client.value!!
        val machine = AppRun.until { client.machines.value.keys.firstOrNull() }
        runBlocking { client.createAssistant(machine, "Тоша", "", "claude", null, null, null, Assistants.MemoryMode.Own) {} }
        val sid = AppRun.until { Assistants.list(client.sessions.value.values, client.accountSettings.value).firstOrNull()?.session?.id }
        val source = MessageSources.META to jsonOf("kind" to "automation", "name" to "Утренняя сводка")
        runBlocking { client.schedule(sid, "Собери сводку", System.currentTimeMillis() + 300_000, meta = mapOf(source)) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap(hasText("Приложения") or hasContentDescription("Приложения"), scroll = false)
            compose.tap(hasText("Планы"), scroll = false)
            compose.tap(hasText(AssistantPlans.Layer.Assistants.title), scroll = false)
            compose.waitUntil(20_000) { compose.onAllNodes(hasText(AssistantPlans.nightWorks().first().first)).fetchSemanticsNodes().isNotEmpty() }
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Утренняя сводка", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
