package com.zenmerex.app.ui.workspace

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.ui.chat.CHAT_LIST_TAG
import com.zenmerex.app.ui.chat.COMPOSER_TAG
import com.zenmerex.stubs.relay.RelayStandIn
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The agent's edit ends its turn with a summary in the chat; its chip opens the chat's folder (a git repository on the
 *  computer stand-in): the files, the changes with a diff, a command in its shell. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceScreenTest {
    companion object {
        lateinit var relay: String
        @BeforeClass @JvmStatic fun hosts() { relay = RelayStandIn.start() }
        @AfterClass @JvmStatic fun stop() = RelayStandIn.stop()
    }

    private val compose = createEmptyComposeRule()

    /**
     * AppRun.startup is the outer rule, so it runs before the compose rule is set up and after it
     * is torn down.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppRun.startup).around(compose)

    @Test fun turnSummaryOpensFilesChangesAndShell() {
        val sid = AppRun.signedInWithChat(relay)
        val chat = AppRun.app.container.client.value!!.sessions.value[sid]!!
        val home = File(chat.path!!)
        File(home, "a.txt").writeText("one\n")
        // The name and email are passed inline, so the commit needs no git configuration on the
        // host. The host must have bash and git.
        val git = ProcessBuilder("bash", "-c", "git init -q && git add a.txt && git -c user.name=t -c user.email=t@t commit -qm a")
        // Fails at once if git did not exit with 0, before any UI is involved.
        check(git.directory(home).start().waitFor() == 0)
        File(home, "a.txt").writeText("one\ntwo\n")
        val edit = jsonOf("role" to "agent", "content" to jsonOf("type" to "output", "data" to jsonOf("type" to "assistant",
            "message" to jsonOf("content" to listOf(jsonOf("type" to "tool_use", "name" to "Edit",
                "input" to jsonOf("file_path" to "a.txt", "old_string" to "one", "new_string" to "one\ntwo")))))))
        val standIn = RelayStandIn.current!!
        val account = standIn.store.accounts.values.first { sid in it.sessions }
        // The edit is sealed with the chat's own cipher, as an agent's message would be. It is
        // stored first, and then pushed as an added message.
        standIn.messageAdded(account, sid, standIn.store.addMessage(account, sid, jsonOf("t" to "encrypted", "c" to chat.cipher!!.encrypt(edit)), null), null)

        // The action and the sessionId extra open this chat directly.
        val open = Intent(AppRun.app, MainActivity::class.java).setAction("com.zenmerex.app.OPEN_SESSION").putExtra("sessionId", sid)
        ActivityScenario.launch<MainActivity>(open).use { scenario ->
            compose.waitForText("Файлов: 1 · +1 −1")
            compose.onNodeWithText("Файлов: 1 · +1 −1").performClick()
            // The workspace's row, not the chat's card of the edit beneath it.
            val file = hasText("a.txt") and !hasAnyAncestor(hasTestTag(CHAT_LIST_TAG))
            compose.tap(file, scroll = false)
            compose.waitForText("two")
            // Back returns from the opened file to the workspace tabs.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            compose.onNodeWithText("Изменения").performClick()
            compose.waitForText("+1")
            compose.tap(file, scroll = false)
            compose.waitForText("+two")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            compose.onNodeWithText("Терминал").performClick()
            // The shell field is any editable node that is neither the chat composer nor inside
            // it.
            val shell = hasSetTextAction() and !(hasTestTag(COMPOSER_TAG) or hasAnyAncestor(hasTestTag(COMPOSER_TAG)))
            // The typed text is lowercase. So "SHELL" can only appear once the command has really
            // run in a shell and tr has uppercased its output.
            compose.onNode(shell).performTextInput("echo shell | tr a-z A-Z")
            compose.onNode(shell).performImeAction()
            compose.waitForText("SHELL")
        }
    }
}
