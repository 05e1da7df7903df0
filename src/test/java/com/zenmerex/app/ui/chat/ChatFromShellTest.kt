package com.zenmerex.app.ui.chat

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A chat opened in the app as a notification opens it: the shell shows it, its composer sends and the agent's answer is drawn. */
@RunWith(RobolectricTestRunner::class)
class ChatFromShellTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    /** Opens the computer's chat through OPEN_SESSION and types [text] into its composer; gives the chat's id. */
    private fun openAndType(text: String, then: (String) -> Unit) {
        val sid = AppRun.signedInWithChat(relay.url)
        val open = Intent(AppRun.app, MainActivity::class.java).setAction("com.zenmerex.app.OPEN_SESSION").putExtra("sessionId", sid)
        ActivityScenario.launch<MainActivity>(open).use {
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag(COMPOSER_TAG)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag(COMPOSER_TAG).performTextInput(text)
            then(sid)
        }
    }

    @Test fun openSessionShowsTheChatAndItsComposerSends() = openAndType("hello from the shell") {
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("Получил: «hello from the shell» (4 слов)")
    }

    /** The agent's answer is drawn as markdown: bold and inline code in a paragraph, a code block, a table, a link. */
    @Test fun answerIsDrawnAsMarkdown() = openAndType("**жирный** и `код`\n\n```\nval x = 1\n```\n\n| a | b |\n|---|---|\n| ячейка | 2 |\n\n[ссылка](https://example.org)") {
        compose.onNodeWithTag(SEND_TAG).performClick()
        // The bold marks are gone from the paragraph (inline code is drawn on its own padded span).
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Получил: «жирный и ", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForText("ссылка» (21 слов)")
        compose.waitForText("val x = 1")
        compose.onAllNodes(hasText("ячейка") and !hasSetTextAction(), useUnmergedTree = true).onFirst().assertExists()
    }

    /** A table typed into the composer becomes its grid; a cell edited there goes out in the message's table. */
    @Test fun composerTableIsEditedInItsGrid() = openAndType("| a | b |\n|---|---|\n| 1 | 2 |") { sid ->
        val cell = hasSetTextAction() and hasText("2")
        compose.waitUntil(20_000) { compose.onAllNodes(cell).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(cell).performTextReplacement("3")
        compose.onNodeWithTag(SEND_TAG).performClick()
        val client = AppRun.app.container.client.value!!
        AppRun.until<Boolean> { ChatNormalizer.normalize(client.transcript(sid).value.rows.values.sortedBy { it.seq })
            .any { it is ChatItem.User && it.text.endsWith("| 1 | 3 |") }.takeIf { it } }
    }
}
