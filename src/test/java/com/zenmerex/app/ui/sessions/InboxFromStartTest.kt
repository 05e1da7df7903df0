package com.zenmerex.app.ui.sessions

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.AgentNotifier
import com.zenmerex.app.ui.automations.saveAutomation
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The inbox from the rail of the wide shell. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class InboxFromStartTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    /** A failure hidden with «Скрыть» stays hidden when the app's screen is started again. */
    @Test fun hiddenFailureStaysHiddenAfterARestart() {
        val sid = AppRun.signedInWithChat(relay.url)
        RelayStandIn.current!!.store.accounts.values.firstNotNullOf { it.sessions[sid] }.latestTurnStatus = "failed"
        runBlocking { AppRun.app.container.client.value!!.refreshSession(sid) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap(hasContentDescription("Входящие: 1"), scroll = false)
            compose.waitForText("Не получилось")
            compose.onNodeWithText("Скрыть").performClick()
            compose.waitForText("Входящих нет")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap(hasContentDescription("Входящие"), scroll = false)
            compose.waitForText("Входящих нет")
        }
    }

    /** An automation run now is carried out by the computer (its message into its chat, the agent's answer) and feeds
     *  the inbox under the automation's name; opening it there marks it read and opens the run's chat. */
    @Test fun automationsRunIsReadFromTheInbox() {
        val sid = AppRun.signedInWithChat(relay.url)
        val client = AppRun.app.container.client.value!!
        runBlocking {
            client.saveAutomation(null, "Утренняя сводка", "Собери планы", HappierClient.Schedule.Manual, true, null,
                client.sessions.value.getValue(sid).machineId, null, sid)
            client.runAutomationNow(client.listAutomations().single())
        }
        // The notifier starts again, as on an account switch: its schedule watch looks at once, the chats loaded (it
        // looks every two minutes, and its look at the sign-in came before the chats).
        AgentNotifier.active!!.run { stop(); start() }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap(hasContentDescription("Входящие: 1"), scroll = false)
            compose.tap(hasText("Утренняя сводка"), scroll = false)
            compose.waitForText("Получил: «Собери планы» (2 слов)")
            assertNotNull(client.inbox.items.value.single { it.title == "Утренняя сводка" }.readAt)
        }
    }
}
