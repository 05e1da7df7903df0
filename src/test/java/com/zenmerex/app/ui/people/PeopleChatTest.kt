/*
 * Exercises `PeopleChatScreen` for one client while other clients on the same relay act as peers
 * and read back what arrived. Each client is a full `HappierClient` with its own temporary
 * folders. Helpers create named accounts, make friendships in both directions, type and send
 * through the composer, and load a peer's newest page of messages. Each check then polls the
 * peer's transcript until the expected message, reaction, file or deletion shows. Every client
 * made by `signedIn` is tracked so `stop` can release its outbox before the relay is stopped.
 */
package com.zenmerex.app.ui.people

import android.Manifest
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy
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

/** The chat with a person or a group, between accounts signed in at the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class PeopleChatTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The relay starts when the test instance is built, before any rule or test body runs. JUnit
     * builds one instance per test method, so each test gets its own relay.
     */
    private val base = RelayStandIn.start()
    private val clients = mutableListOf<HappierClient>()

    @After fun stop() {
        clients.forEach { PeopleOutbox.release(it) }
        RelayStandIn.stop()
    }

    private fun signedIn(name: String): HappierClient = runBlocking {
        // `createAccount` returns credentials paired with a second value that is ignored here.
        // Each account gets two fresh folders.
        HappierClient(AuthService.createAccount(base, null).first, tmp.newFolder(), tmp.newFolder()).also {
            // `befriend` and the checks below read `me.value!!`, so the profile is loaded here
            // before anything uses it.
            it.loadProfile(); it.setName(name); clients += it
        }
    }

    private fun befriend(a: HappierClient, b: HappierClient) = runBlocking {
        a.addFriend(b.me.value!!.id); b.addFriend(a.me.value!!.id)
    }

    private fun shown(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** The messages [client] reads in [sid] after loading its newest page. */
    private fun read(client: HappierClient, sid: String): List<People.Message> = runBlocking {
        // Loading first makes the transcript flow hold the newest page before it is read.
        client.loadLatest(sid)
        People.messages(client.transcript(sid).value.rows.values, client.me.value?.id)
    }

    private fun send(text: String) {
        // Assumes a single editable field on screen, because `onNode` fails when none or several
        // match.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Отправить").performClick()
    }

    /** Send, receive, reply, react and forward in a person's chat. */
    @Test fun personChat() {
        val bob = signedIn("Боб")
        val karl = signedIn("Карл")
        val lena = signedIn("Лена")
        befriend(bob, karl); befriend(bob, lena)
        // Bob's chat with Karl is opened by picking Karl's entry among Bob's friends.
        val sid = runBlocking { bob.peopleChat(bob.friends().first { it.id == karl.me.value!!.id }) }
        val group = runBlocking {
            // The group's only other member is Lena. She refreshes the session so her client knows
            // it before anything is forwarded there.
            bob.createPeopleGroup("Походы", bob.friends().filter { it.id == lena.me.value!!.id }).sessionId.also { lena.refreshSession(it) }
        }
        // Karl refreshes the chat before Bob's screen sends, so his `read` calls can load it.
        runBlocking { karl.refreshSession(sid) }
        compose.setContent { PeopleChatScreen(bob, sid, onBack = {}) }

        send("Привет, Карл")
        // The check matches both the text and the sender id, so Karl's copy must be attributed to
        // Bob.
        compose.waitUntil(15_000) { read(karl, sid).any { it.text == "Привет, Карл" && it.fromId == bob.me.value!!.id } }

        runBlocking { karl.sendPeopleMessage(sid, bob.me.value!!.id, "Привет, Боб", null, emptyList(), null, null) }
        // Bob loads the newest page so the screen, which reads his transcript, can show Karl's
        // message.
        runBlocking { bob.loadLatest(sid) }
        shown("Привет, Боб")

        // Tapping a message opens its actions. «Ответить» then makes it the reply target of the
        // next send.
        compose.onNodeWithText("Привет, Боб").performClick()
        compose.onNodeWithText("Ответить").performClick()
        send("Как дела?")
        compose.waitUntil(15_000) { read(karl, sid).any { it.text == "Как дела?" } }
        // The reply carries an excerpt of the quoted message, which here equals its whole short
        // text.
        assertEquals("Привет, Боб", read(karl, sid).first { it.text == "Как дела?" }.replyTo?.excerpt)

        compose.onNodeWithText("Привет, Боб").performClick()
        compose.onNodeWithText("🔥").performClick()
        // Karl's copy of the message gives the id his reactions are keyed by.
        val karls = read(karl, sid).first { it.text == "Привет, Боб" }
        compose.waitUntil(15_000) {
            runBlocking { karl.loadLatest(sid) }
            // Reactions are collected from Karl's rows, counting message rows only, and looked up
            // by that id. Each poll reloads the page first, since the reaction arrives after the
            // tap.
            Reactions.collect(karl.transcript(sid).value.rows.values, karl.me.value!!.id, People::isMessage)[karls.id]
                ?.any { it.emoji == "🔥" } == true
        }

        compose.onNodeWithText("Привет, Боб").performClick()
        compose.onNodeWithText("Переслать").performClick()
        shown("Походы")
        compose.onNodeWithText("Походы").performClick()
        // `onLast` takes the last of the nodes with this text when more than one is shown.
        compose.onAllNodesWithText("Отправить").onLast().performClick()
        // The group's copy must carry `forwardedFrom` and contain the original text, which may be
        // surrounded by other text.
        compose.waitUntil(15_000) { read(lena, group).any { it.text.contains("Привет, Боб") && it.forwardedFrom != null } }
    }

    /** A message deleted «У меня» leaves my chat only (the peer still reads it); one deleted for everyone leaves the
     *  relay's copy of the chat; the ⋮ menu mutes the chat. */
    @Test fun deleteForMeForEveryoneAndMute() {
        val bob = signedIn("Боб")
        val karl = signedIn("Карл")
        befriend(bob, karl)
        val sid = runBlocking { bob.peopleChat(bob.friends().first()) }
        runBlocking { karl.refreshSession(sid) }
        compose.setContent { PeopleChatScreen(bob, sid, onBack = {}) }
        send("Только у меня")
        send("Ошибся чатом")
        compose.waitUntil(15_000) { read(karl, sid).any { it.text == "Ошибся чатом" } }
        // Bob loads the newest page so both sent messages are on screen to be tapped.
        runBlocking { bob.loadLatest(sid) }
        compose.onNodeWithText("Только у меня").performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.onNodeWithText("У меня").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Только у меня")).fetchSemanticsNodes().isEmpty() }
        assertTrue(read(karl, sid).any { it.text == "Только у меня" })
        compose.onNodeWithText("Ошибся чатом").performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.onNodeWithText("У всех").performClick()
        // This check reads `exportRows(sid).first` for Karl, with no own id, instead of `read`'s
        // transcript. It passes once the message deleted for everyone is gone from those rows.
        compose.waitUntil(15_000) { runBlocking { People.messages(karl.exportRows(sid).first, null) }.none { it.text == "Ошибся чатом" } }

        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Без звука").performClick()
        // Muting is checked in Bob's account settings, from which `NotifyPolicy` reads the muted
        // chat.
        compose.waitUntil(15_000) { NotifyPolicy.of(bob.accountSettings.value).muted(sid) }
    }

    /** A file picked through the attach menu goes out through the outbox, sealed and uploaded, and reaches the peer. */
    @Test fun fileAttachment() {
        val bob = signedIn("Боб")
        val karl = signedIn("Карл")
        befriend(bob, karl)
        val sid = runBlocking { bob.peopleChat(bob.friends().first()) }
        runBlocking { karl.refreshSession(sid) }
        // The file's length is the size the peer's file entry must report.
        val file = tmp.newFile("plan.txt").apply { writeText("палатка, котелок") }
        // The system's document picker answers with the file.
        val picked = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Any launch is answered at once with the file's URI, whatever contract or input
                // the screen passes.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, listOf(Uri.fromFile(file)))
                }
            }
        }
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picked) { PeopleChatScreen(bob, sid, onBack = {}) } }
        compose.onNodeWithContentDescription("Прикрепить").performClick()
        compose.onNodeWithText("Файл").performClick()
        // Matching the size and a non-empty `blob` ties the peer's file entry to this file.
        compose.waitUntil(15_000) { read(karl, sid).any { m -> m.files.any { it.size == file.length() && it.blob.isNotEmpty() } } }
    }

    /** A voice note recorded through the microphone goes out as a voice file. */
    @Test fun voiceNote() {
        val bob = signedIn("Боб")
        val karl = signedIn("Карл")
        befriend(bob, karl)
        val sid = runBlocking { bob.peopleChat(bob.friends().first()) }
        runBlocking { karl.refreshSession(sid) }
        // The microphone permission is granted before composing, so recording can start without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.setContent { PeopleChatScreen(bob, sid, onBack = {}) }
        compose.onNodeWithContentDescription("Записать голосовое").performClick()
        shown("● Запись голосового")
        // Lets the recording run briefly before it is sent.
        Thread.sleep(500)
        compose.onNodeWithText("Отправить голосовое").performClick()
        compose.waitUntil(15_000) { read(karl, sid).any { m -> m.files.any { it.kind == PeopleFiles.Kind.Voice } } }
    }

    /** A group's chat opens its info page from the ⋮ menu. */
    @Test fun groupChatOpensInfo() {
        val bob = signedIn("Боб")
        val karl = signedIn("Карл")
        befriend(bob, karl)
        // The group takes all of Bob's friends, here only Karl. Bob refreshes the session so the
        // screen can read it.
        val group = runBlocking { bob.createPeopleGroup("Походы", bob.friends()).sessionId.also { bob.refreshSession(it) } }
        compose.setContent { PeopleChatScreen(bob, group, onBack = {}) }
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Информация о группе").performClick()
        // The info page is recognised by its «Добавить участников» entry.
        shown("Добавить участников")
    }
}
