/*
 * Runs `MainActivity` through `AppRun.withStartup` against one relay shared by the class and
 * checks own assistants from the People tab. The first test builds a second client as the bot and
 * befriends both sides. It marks the bot's relay account as claimed by Bob's key and has the bot
 * message Bob. It then confirms the link in the bot's profile and reads `assistantOf` back. The
 * second test links a computer, creates an assistant on it and builds a group through the
 * new-message flow, waiting until a group session lists the assistant.
 */
package com.zenmerex.app.ui.people

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.noBanner
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Own assistants among people, from the app's start (the People tab): a bot that says it is mine. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PeopleAssistantsTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createAndroidComposeRule<MainActivity>()
    private val tmp = TemporaryFolder()

    /**
     * The temporary folder is the outer rule, so it exists before startup runs and is deleted only
     * after the activity rule is done.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(AppRun.withStartup(compose))

    /** The bot «Тоша», made by Bob's computer, is his friend and says it is his assistant; Bob confirms it in its profile. */
    @Test fun linkMyAssistant() {
        // Bob's account is signed in from this random secret. It is used again below to look up
        // his relay account by the matching public key.
        val secret = Crypto.randomBytes(32)
        runBlocking { AppRun.app.container.login(AuthService.loginWithSecret(relay.url, secret)) }
        val bob = AppRun.app.container.client.value!!
        // The bot is a separate client with its own folders. It loads its profile and takes its
        // name before its `me` is read next.
        val bot = runBlocking { HappierClient(boundAccount(relay.url), tmp.newFolder(), tmp.newFolder()).also { it.loadProfile(); it.setName("Тоша") } }
        val botId = bot.me.value!!.id
        runBlocking {
            bob.loadProfile(); bob.setName("Боб")
            bob.addFriend(botId); bot.addFriend(bob.me.value!!.id)
            // The relay's bot account: Bob's computer made it (as «zenmerex.assistants.bot» does).
            val botKey = B64.enc(B64.decUrl(bob.friends().first { it.id == botId }.card!!.key))
            RelayStandIn.account(botKey).claimedBy = RelayStandIn.account(B64.enc(Crypto.ed25519PublicKey(secret)))
            // The bot's only friend is Bob, so `first()` gives its chat with him. Bob refreshes
            // that session so the message and the chat reach his side.
            bot.peopleChat(bot.friends().first()).also { bot.sendPeopleMessage(it, bob.me.value!!.id, "Я ваш ассистент", null, emptyList(), null, null); bob.refreshSession(it) }
        }
        compose.waitForText("Работа")
        compose.onNodeWithContentDescription("Люди").performClick()
        compose.waitForText("Тоша")
        // Once the banner of its message has left, the chat list's row opens the chat.
        compose.noBanner()
        compose.tap(hasText("Тоша"))
        // The attach button showing is taken as the sign that the row tap opened the chat screen.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Прикрепить")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Профиль").performClick()
        compose.waitForText("Это мой ассистент")
        compose.onNodeWithText("Это мой ассистент").performClick()
        // «Да» confirms the link. The profile then shows «Мой ассистент», and Bob's stored friend
        // entry for the bot carries his own id in `assistantOf`.
        compose.onNodeWithText("Да").performClick()
        compose.waitForText("Мой ассистент")
        assertEquals(bob.me.value!!.id, runBlocking { bob.friends() }.first { it.id == botId }.assistantOf)
    }

    /** A new group of Bob and his own assistant Тоша (made on his computer): the relay connects Тоша's bot to it. */
    @Test fun groupWithOwnAssistant() {
        val creds = AppRun.signedIn(relay.url)
        val bob = AppRun.app.container.client.value!!
        runBlocking {
            // Approving the relay's computer link attaches a computer to Bob's account.
            // `refreshMachines` then loads it, so `keys.single()` below finds exactly one machine.
            AuthService.approveLink(creds, AuthService.parseLink(RelayStandIn.computerLink())!!)
            bob.refreshMachines()
            // The assistant is created on that machine with the `claude` agent and its own memory.
            // The trailing lambda is passed empty.
            bob.createAssistant(bob.machines.value.keys.single(), "Тоша", "", "claude", null, null, null, Assistants.MemoryMode.Own) {}
            bob.loadProfile(); bob.setName("Боб")
        }
        compose.waitForText("Работа")
        compose.onNodeWithContentDescription("Люди").performClick()
        compose.onNodeWithContentDescription("Новое сообщение").performClick()
        compose.onNodeWithText("Новая группа").performClick()
        compose.waitForText("Тоша")
        // The name can show on more than one node, so only clickable ones are matched and the
        // first is chosen.
        compose.onAllNodes(hasText("Тоша") and hasClickAction()).onFirst().performClick()
        compose.onNodeWithText("Далее · 1").performClick()
        compose.waitForText("Добавить")
        // «Добавить» may be below the visible area, so it is scrolled into view before the tap.
        compose.onNodeWithText("Добавить").performScrollTo().performClick()
        compose.onNodeWithText("Далее · 1").performClick()
        compose.waitForText("Создать группу")
        compose.onNode(hasSetTextAction()).performTextInput("Походы")
        compose.onNodeWithText("Создать группу").performClick()
        compose.waitUntil(20_000) {
            // Passes once any group session's metadata lists a member named «Тоша». That is how
            // the relay connecting the bot shows on Bob's side.
            bob.sessions.value.values.any { People.isGroup(it) && People.members(it.metadata).any { m -> m.name == "Тоша" } }
        }
    }
}
