package com.zenmerex.app.ui.workspace

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.zenmerex.app.core.memory.OnlineComputerRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A chat's folder on the computer stand-in, a git repository: its files, its changes with a diff, a command in its shell. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceScreenTest {
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun filesChangesAndShell() {
        val home = File(online.client.machines.value[online.machineId]!!.homeDir!!)
        File(home, "a.txt").writeText("one\n")
        val git = ProcessBuilder("bash", "-c", "git init -q && git add a.txt && git -c user.name=t -c user.email=t@t commit -qm a")
        check(git.directory(home).start().waitFor() == 0)
        File(home, "a.txt").writeText("one\ntwo\n")
        compose.setContent { WorkspaceScreen(online.client, online.machineId, home.path, onBack = {}) }

        waitForText("a.txt")
        compose.onNodeWithText("a.txt").performClick()
        waitForText("two")
        compose.onNodeWithContentDescription("Назад").performClick()

        compose.onNodeWithText("Изменения").performClick()
        waitForText("+1")
        compose.onNodeWithText("a.txt").performClick()
        waitForText("+two")
        compose.onNodeWithContentDescription("Назад").performClick()

        compose.onNodeWithText("Терминал").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("echo shell | tr a-z A-Z")
        compose.onNode(hasSetTextAction()).performImeAction()
        waitForText("SHELL")
    }
}
