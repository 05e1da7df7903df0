package com.zenmerex.app

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.notify.AgentNotifier
import com.zenmerex.app.phone.PhoneAssistant
import com.zenmerex.app.ui.chat.FORWARD_LIST_TAG
import com.zenmerex.app.ui.chat.FORWARD_SEND_TAG
import com.zenmerex.app.ui.shell.Space
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What MainActivity is started with from outside: a share from another app, a notification's chat, the assistant entry. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityIntentsTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    private fun tab(space: Space) =
        compose.onNode(hasContentDescription(space.label, substring = true) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    private fun launch(intent: Intent) = ActivityScenario.launch<MainActivity>(intent.setClass(AppRun.app, MainActivity::class.java))

    @Test fun sharedTextGoesIntoAChat() {
        val sid = AppRun.signedInWithChat(relay.url)
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "из другого приложения")
        launch(share).use {
            val rows = isToggleable() and hasAnyAncestor(hasTestTag(FORWARD_LIST_TAG))
            compose.waitUntil(20_000) { compose.onAllNodes(rows).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(rows).onFirst().performClick()
            compose.onNodeWithTag(FORWARD_SEND_TAG).performClick()
            val client = AppRun.app.container.client.value!!
            runBlocking { client.openSession(sid, viewing = true) }
            AppRun.until { ChatNormalizer.normalize(client.transcript(sid).value.rows.values.sortedBy { it.seq })
                .any { it is ChatItem.User && "из другого приложения" in it.text }.takeIf { it } }
        }
    }

    /** A notification's intent (OPEN_SESSION) opens its chat over the whole phone screen: the bar gives way, the chat is read. */
    @Test fun openSessionOpensTheChatOnAPhone() {
        val sid = AppRun.signedInWithChat(relay.url)
        launch(Intent(AgentNotifier.ACTION_OPEN_SESSION).putExtra(AgentNotifier.EXTRA_SESSION_ID, sid)).use {
            val client = AppRun.app.container.client.value!!
            compose.waitUntil(20_000) { client.transcript(sid).value.loaded }
            compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasContentDescription(Space.Work.label, substring = true) and
                SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).assertDoesNotExist()
        }
    }

    @Test fun assistantEntryOpensTheAssistants() {
        AppRun.signedIn(relay.url)
        launch(Intent(PhoneAssistant.ACTION_OPEN)).use {
            compose.waitForText(Space.Assistants.label)
            tab(Space.Assistants).assertIsSelected()
        }
    }
}
