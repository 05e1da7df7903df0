package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Invites from the settings page, against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class InvitesPageTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @After fun stop() = RelayStandIn.stop()

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A new invite's code is shown and shared as a message with the server; a friend signs up with it; the list calls it used. */
    @Test fun inviteMadeSharedAndUsed() {
        val base = RelayStandIn.start()
        val (creds, _) = runBlocking { AuthService.createAccount(base, null) }
        val client = HappierClient(creds, tmp.newFolder("cache"), tmp.newFolder("media"))
        val shared = mutableListOf<String>()
        compose.setContent { Column { InvitesPage(client, share = { shared += it }) } }
        waitFor("Приглашений пока нет")

        compose.onNodeWithText("Новое приглашение").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Оле")
        compose.onNodeWithText("Создать").performClick()
        waitFor("Приглашение готово")
        compose.onNodeWithText("Отправить другу").performClick()
        val invite = runBlocking { client.invites() }!!.single()
        assertEquals("Оле", invite.note)
        assertTrue(shared.single().contains("Сервер: $base"))

        // The friend's sign-up spends the code (the stand-in refuses it a second time).
        val code = Regex("Код: (\\S+) ").find(shared.single())!!.groupValues[1]
        runBlocking { AuthService.createAccount(base, code) }
        assertEquals("used", runBlocking { client.invites() }!!.single().status)
    }
}
