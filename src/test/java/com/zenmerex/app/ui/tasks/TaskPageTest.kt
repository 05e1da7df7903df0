package com.zenmerex.app.ui.tasks

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zenmerex.app.AppRun
import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.memory.OnlineComputerRule
import com.zenmerex.app.core.model.ChatHold
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.core.tasks.TaskStatus
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An agent's task card against the relay stand-in: a closed task kept in the account shows its outcome and is reopened from its card. */
@RunWith(RobolectricTestRunner::class)
class TaskPageTest {
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Keeps task t1 (№7, one run in the computer's chat) in the account, with [fields] over an open task's; gives the chat's id. */
    private fun keptTask(vararg fields: Pair<String, Any?>): String {
        val c = online.client
        val sid = AppRun.until { c.sessions.value.keys.firstOrNull() }
        val now = System.currentTimeMillis()
        val task = jsonOf(
            "v" to 1, "id" to "t1", "number" to 7, "title" to "Починить сборку", "status" to "open",
            "owner" to jsonOf("sessionId" to sid), "runs" to listOf(jsonOf("sessionId" to sid, "at" to now)),
            "events" to emptyList<Any>(), "createdAt" to now, "updatedAt" to now, "by" to "agent", *fields,
        )
        runBlocking {
            c.kvSet(TaskItem.key("t1"), AccountScoped.seal(task, c.creds.machineKey, AccountScoped.KIND_TASK_ITEM), -1L)
            c.tasks.load()
        }
        compose.setContent { TaskPage(c, "t1", onOpenChat = {}, onBack = {}) }
        return sid
    }

    @Test fun closedTaskReopens() {
        val c = online.client
        keptTask("status" to "closed", "closed" to jsonOf("at" to System.currentTimeMillis(), "by" to "agent", "resolution" to "done", "evidence" to listOf("тесты зелёные")))
        waitForText("тесты зелёные")
        compose.onAllNodes(hasText("Переоткрыть")).onLast().performScrollTo().performClick()
        waitForText("Переоткрыть ${TaskItem.label(7)}?")
        compose.onAllNodes(hasText("Переоткрыть")).onLast().performClick()
        compose.waitUntil(10_000) { c.tasks.task("t1")?.status == TaskStatus.Open }
    }

    /** «Поставить на паузу» on an open task's card holds its agent on the computer: the chat gets its hold mark, and the row turns to «Продолжить». */
    @Test fun agentsHeld() {
        val sid = keptTask()
        compose.onAllNodes(hasText("Поставить на паузу")).onLast().performScrollTo().performClick()
        compose.waitUntil(20_000) { ChatHold.of(online.client.sessions.value[sid]?.metadata)?.kind == ChatHold.Kind.Pause }
        waitForText("Продолжить")
    }
}
