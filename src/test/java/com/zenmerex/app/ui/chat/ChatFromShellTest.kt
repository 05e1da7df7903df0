package com.zenmerex.app.ui.chat

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.noBanner
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.PcmWav
import kotlinx.coroutines.runBlocking
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.MessageButtons
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import com.zenmerex.app.core.model.Subagents
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.WriteAsMe
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import java.io.ByteArrayOutputStream
import java.io.File

/** A chat opened in the app as a notification opens it: the shell shows it, its composer sends, the message and the agent's answer are drawn. */
@RunWith(RobolectricTestRunner::class)
class ChatFromShellTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    /** Opens the computer's chat through OPEN_SESSION; gives the chat's id. */
    private fun openChat(then: ActivityScenario<MainActivity>.(String) -> Any?) = openChat(AppRun.signedInWithChat(relay.url), then)

    /** Opens the chat [sid] through OPEN_SESSION. */
    private fun openChat(sid: String, then: ActivityScenario<MainActivity>.(String) -> Any?) {
        val open = Intent(AppRun.app, MainActivity::class.java).setAction("com.zenmerex.app.OPEN_SESSION").putExtra("sessionId", sid)
        ActivityScenario.launch<MainActivity>(open).use {
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag(COMPOSER_TAG)).fetchSemanticsNodes().isNotEmpty() }
            it.then(sid)
        }
    }

    private val client get() = AppRun.app.container.client.value!!

    /** Waits for [ok], letting the screen take its clicks meanwhile. */
    private fun waitFor(ok: () -> Boolean) = compose.waitUntil(20_000, ok)

    /** Picks [item] in the chat's menu. */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Меню чата").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** Opens the chat and types [text] into its composer. */
    private fun openAndType(text: String, then: (String) -> Any?) = openChat { sid ->
        compose.onNodeWithTag(COMPOSER_TAG).performTextInput(text)
        then(sid)
    }

    @Test fun openSessionShowsTheChatAndItsComposerSends() = openAndType("hello from the shell") {
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("Получил: «hello from the shell» (4 слов)")
        compose.waitForText("hello from the shell")
    }

    /** A new tab's recent folder starts a new chat there: the first send spawns a session in that folder on the computer, whose agent answers in the chat. */
    @Test @Config(qualifiers = "w1280dp-h800dp") fun newChatStartedInAFolder() {
        val sid = AppRun.signedInWithChat(relay.url)
        val path = client.sessions.value[sid]!!.metadata!!["path"]!!
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap(hasContentDescription("Новая вкладка"), scroll = false)
            compose.tap(hasText(path.jsonPrimitive.content, substring = true), scroll = false)
            compose.waitUntil(60_000) { compose.onAllNodes(hasTestTag(COMPOSER_TAG)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag(COMPOSER_TAG).performTextInput("новый чат")
            compose.onNodeWithTag(SEND_TAG).performClick()
            compose.waitForText("Получил: «новый чат» (2 слов)")
            assertEquals(path, client.sessions.value.values.single { it.id != sid }.metadata!!["path"])
        }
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

    /** A picture that is a paragraph of its own in the answer's markdown (the stand-in agent repeats the prompt) is drawn in place once «Показать картинку» is tapped. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun inlinePictureInTheAnswer() = openChat {
        runBlocking { client.setAvatar(com.zenmerex.app.ui.people.encodeJpeg(androidx.compose.ui.graphics.ImageBitmap(64, 48))!!) }
        compose.onNodeWithTag(COMPOSER_TAG).performTextInput("кот\n\n![кот](${client.me.value!!.photos.first().url})\n\nвсё")
        compose.onNodeWithTag(SEND_TAG).performClick()
        // The own message and the answer each show the web picture's line; both are opened.
        waitFor { compose.onAllNodes(pictureLine).fetchSemanticsNodes().size == 2 }
        repeat(2) { compose.onAllNodes(pictureLine).onFirst().performScrollTo().performClick() }
        waitFor { compose.onAllNodes(hasContentDescription("кот")).fetchSemanticsNodes().size == 2 }
    }

    /** A picture amid the words of a paragraph stays in the text: only the own message, where it stands alone, shows its line. */
    @Test fun pictureAmidWordsStaysInItsParagraph() = openChat {
        compose.onNodeWithTag(COMPOSER_TAG).performTextInput("![кот](http://example.org/cat.png)")
        compose.onNodeWithTag(SEND_TAG).performClick()
        waitFor { compose.onAllNodes(hasText("(1 слово)", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, compose.onAllNodes(pictureLine).fetchSemanticsNodes().size)
    }

    private val pictureLine = SemanticsMatcher("show") { it.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsActions.OnClick) { null }?.label == "Показать картинку" }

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

    /** With the Enter-to-send setting on, Enter in the composer sends the draft. */
    @Test fun enterSendsWhenSetTo() {
        AppRun.app.container.prefs.enterToSend = true
        openAndType("sent by enter") {
            compose.onNodeWithTag(COMPOSER_TAG).performKeyInput { pressKey(Key.Enter) }
            compose.waitForText("Получил: «sent by enter» (3 слов)")
        }
    }

    /** The chat menu's «Настройки чата»: a model the agent publishes, a permission mode, the helpers and write-as-me switches, plan-first and the model's effort chosen there reach the chat's metadata. */
    @Test fun sessionParametersFromTheChatMenu() = openChat { sid ->
        menu("Настройки чата")
        compose.onNodeWithText("Stand-in mini").performScrollTo().performClick()
        waitFor { client.sessions.value[sid]?.currentModelId == "standin-mini" }
        compose.onNodeWithText("Только чтение").performScrollTo().performClick()
        waitFor { client.sessions.value[sid]?.permissionMode == "read-only" }
        compose.onNodeWithText(Subagents.TITLE).performScrollTo().performClick()
        waitFor { Subagents.allowed(client.sessions.value[sid]) }
        compose.onNodeWithText(WriteAsMe.TITLE).performScrollTo().performClick()
        waitFor { WriteAsMe.allowed(client.sessions.value[sid]) }
        compose.onNodeWithText("Сначала план").performScrollTo().performClick()
        waitFor { client.sessions.value[sid]?.permissionMode == "plan" }
        compose.onNodeWithText("Высокое").performScrollTo().performClick()
        waitFor { client.sessions.value[sid]?.effort == "high" }
    }

    /** An agent that publishes its modes (an OpenCode assistant's) offers them in «Настройки чата»; the mode picked reaches the chat's metadata. */
    @Test fun agentModeFromTheChatMenu() {
        val chat = AppRun.signedInWithChat(relay.url)
        val sid = runBlocking { client.createAssistant(client.sessions.value[chat]!!.machineId!!, "Тоша", "", "opencode", null, null, null, Assistants.MemoryMode.Own) {} }
        openChat(sid) {
            menu("Настройки чата")
            compose.onNodeWithText("Ask").performScrollTo().performClick()
            waitFor { client.sessions.value[sid]?.currentModeId == "ask" }
        }
    }

    /** «Настройки чата» → «Доверие»: a chat picked in «Принимать без подтверждения от…» is trusted by this one. */
    @Test fun peerTrustFromTheChatSettings() = openChat { sid ->
        val other = runBlocking { client.createAssistant(client.sessions.value[sid]!!.machineId!!, "Лис", "", "claude", null, null, null, Assistants.MemoryMode.Own) {} }
        menu("Настройки чата")
        compose.onNodeWithText("Доверие").performScrollTo().performClick()
        compose.tap(hasText("Лис · ассистент"))
        compose.onNodeWithText("Сохранить").performClick()
        waitFor { PeerHolds.chatTrust(client.sessions.value[sid]).map { it.sessionId } == listOf(other) }
    }

    /** The chat menu pins the chat, renames it in its dialog and archives it; the status banner brings it back. */
    @Test fun chatActionsFromTheMenu() = openChat { sid ->
        menu("Закрепить")
        waitFor { sid in client.pins.value }
        menu("Переименовать")
        compose.onNode(hasSetTextAction() and hasText(client.sessions.value[sid]!!.title)).performTextReplacement("Планы")
        compose.onNodeWithText("Сохранить").performClick()
        waitFor { client.sessions.value[sid]?.title == "Планы" }
        menu("В архив")
        waitFor { client.sessions.value[sid]?.archivedAt != null }
        compose.onNodeWithText("Вернуть").performClick()
        waitFor { client.sessions.value[sid]?.archivedAt == null }
    }

    /** A person's chat, pinned from the chat screen's menu, stands pinned in the People list. */
    @Test fun personsChatPinnedFromItsMenu() {
        AppRun.signedIn(relay.url)
        val sid = runBlocking {
            val karl = HappierClient(AuthService.createAccount(relay.url, null).first, AppRun.app.cacheDir.resolve("k"), AppRun.app.cacheDir.resolve("km"))
            karl.loadProfile(); client.loadProfile()
            client.addFriend(karl.me.value!!.id); karl.addFriend(client.me.value!!.id)
            karl.peopleChat(karl.friends().first()).also { karl.sendPeopleMessage(it, client.me.value!!.id, "Привет", null, emptyList(), null, null); client.refreshSession(it) }
        }
        openChat(sid) {
            // Its «Привет», told as the app comes up, can raise a banner over the chat's bar: once the chat is read it has
            // no more to tell, and a banner that came goes.
            waitFor { client.sessions.value[sid]!!.let { !it.unread && !it.untracked } }
            compose.noBanner()
            menu("Закрепить")
            waitFor { People.pins.contains(client.accountSettings.value, sid) }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Работа")
            compose.onNodeWithContentDescription("Люди").performClick()
            waitFor { compose.onAllNodesWithContentDescription("Закреплён").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** Long-presses the message [text] and picks [item] in its menu. */
    private fun messageMenu(text: String, item: SemanticsMatcher) {
        compose.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performTouchInput { longClick() }
        compose.tap(item, scroll = false)
    }

    /** «Удалить» in one's own message's menu (on a phone's screen, where the whole menu shows) asks first; «В корзину» takes the message out of the chat into its trash. */
    @Test @Config(qualifiers = "w411dp-h891dp") fun messageForgottenFromItsMenu() = openAndType("забудь меня") { sid ->
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("Получил: «забудь меня» (2 слов)")
        messageMenu("забудь меня", hasText("Удалить"))
        compose.waitForText("Удалить сообщение?")
        compose.onNodeWithText("В корзину").performClick()
        waitFor { compose.onAllNodesWithText("забудь меня", useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(1, runBlocking { ChatTrashLoad(client, sid, null, "")() }!!.items.single().messages)
    }

    /** Sends [text] and, once answered, forgets it into the chat's trash from its menu. */
    private fun forgotten(text: String) {
        compose.onNodeWithTag(COMPOSER_TAG).performTextInput(text)
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("Получил: «$text» (1 слово)")
        messageMenu(text, hasText("Удалить"))
        compose.onNodeWithText("В корзину").performClick()
        waitFor { compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }

    /** The chat menu's «Корзина» lists a forgotten message's deletion; «Вернуть всё удаление» puts the message back in the chat. */
    @Test @Config(qualifiers = "w411dp-h891dp") fun forgottenMessageBackFromTheTrash() = openChat {
        forgotten("верни")
        menu("Корзина")
        compose.waitForText("1 сообщение")
        compose.onNodeWithText(ChatForget.RESTORE_ALL).performClick()
        compose.waitForText("верни")
    }

    /** «Удалить навсегда» in the trash asks first; confirmed, the deletion is gone from the chat's trash for good. */
    @Test @Config(qualifiers = "w411dp-h891dp") fun forgottenMessagePurgedFromTheTrash() = openChat { sid ->
        forgotten("сотри")
        menu("Корзина")
        compose.tap(hasText(ChatForget.PURGE), scroll = false)
        compose.waitForText("Удалить навсегда?")
        compose.onAllNodesWithText(ChatForget.PURGE).onLast().performClick()
        compose.waitForText(ChatForget.TRASH_EMPTY)
        assertEquals(emptyList<Any>(), runBlocking { ChatTrashLoad(client, sid, null, "")() }!!.items)
    }

    /** «Озвучить» in an answer's menu has the chat's computer speak the answer. */
    @Test @Config(qualifiers = "w411dp-h891dp") fun answerReadAloudFromItsMenu() = openAndType("вслух") {
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("Получил: «вслух» (1 слово)")
        messageMenu("Получил: «вслух» (1 слово)", hasText("Озвучить"))
        val standIn = RelayStandIn.current!!
        waitFor { standIn.computer.told(standIn.store.byToken(client.creds.token)!!.first, "zenmerex.tts")["speak"]["text"].str == "Получил: «вслух» (1 слово)" }
    }

    /** Sends [text] and, once answered, writes the agent's buttons marker with [button] after the answer, as an agent writes it. */
    private fun answeredWithButton(sid: String, text: String, button: JsonObject) {
        compose.onNodeWithTag(COMPOSER_TAG).performTextInput(text)
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("Получил: «$text» (1 слово)")
        val standIn = RelayStandIn.current!!
        val account = standIn.store.byToken(client.creds.token)!!.first
        val marker = jsonOf("role" to "agent", "content" to jsonOf("type" to "event", "data" to jsonOf("type" to MessageButtons.EVENT, "buttons" to listOf(button))))
        val row = standIn.store.addMessage(account, sid, jsonOf("t" to "encrypted", "c" to client.sessions.value[sid]!!.cipher!!.encrypt(marker)), null)
        standIn.changed(account, null, jsonOf("t" to "new-message", "sid" to sid, "message" to row.toJson()))
    }

    /** The agent's «Озвучить» button under its answer has the computer speak the answer. */
    @Test fun answerReadAloudFromItsButton() = openChat { sid ->
        answeredWithButton(sid, "кнопка", jsonOf("kind" to "speak"))
        compose.tap(hasContentDescription("Озвучить"), scroll = false)
        val standIn = RelayStandIn.current!!
        waitFor { standIn.computer.told(standIn.store.byToken(client.creds.token)!!.first, "zenmerex.tts")["speak"]["text"].str == "Получил: «кнопка» (1 слово)" }
    }

    /** The agent's reminder button under its answer puts the reminder on the chat's schedule: it stands at the list's foot. */
    @Test fun agentsReminderPut() = openChat { sid ->
        val at = System.currentTimeMillis() + 3_600_000
        answeredWithButton(sid, "напомни", jsonOf("kind" to "reminder", "at" to at, "text" to "полить цветы", "localId" to "rem1", "label" to "Напомнить"))
        compose.tap(hasText("Напомнить"), scroll = false)
        compose.waitForText("полить цветы")
        assertEquals(listOf("rem1" to at), client.scheduled(sid).value.map { it.localId to it.deliverAt })
    }

    /** Signs in with the computer's chat and puts [text] on its schedule on the relay for an hour from now, as another device
     *  schedules it (the chat reads its schedule when it opens), before the chat is shown; gives its id. */
    private fun chatWithScheduled(text: String) = AppRun.signedInWithChat(relay.url).also { sid ->
        val body = client.buildScheduledBody(sid, text, System.currentTimeMillis() + 3_600_000, null, emptyMap(), "later-$text", false)
        RelayStandIn.current!!.store.accounts.values.firstNotNullOf { it.sessions[sid] }.scheduled += JsonObject(body + ("status" to JsonPrimitive("scheduled")))
    }

    /** A message scheduled for later stands under the history with when it goes; «Отправить сейчас» in its menu has the agent answer it. */
    @Test fun scheduledMessageSentNow() = openChat(chatWithScheduled("позже")) {
        compose.tap(hasText("позже"), scroll = false)
        compose.onNodeWithText("Отправить сейчас").performClick()
        compose.waitForText("Получил: «позже» (1 слово)")
    }

    /** «Изменить текст или время» in a scheduled message's menu: the text changed in its dialog is what stays scheduled;
     *  with the text cleared «Сохранить» is off, as the composer's send is. */
    @Test @Config(qualifiers = "w320dp-h640dp") fun scheduledMessageEdited() = openChat(chatWithScheduled("черновик")) { sid ->
        compose.tap(hasText("черновик"), scroll = false)
        compose.onNodeWithText("Изменить текст или время").performClick()
        compose.onNode(hasSetTextAction() and hasText("черновик")).performTextReplacement(" ")
        compose.onNodeWithText("Сохранить").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText(" ")).performTextReplacement("чистовик")
        compose.onNodeWithText("Сохранить").performClick()
        waitFor { client.scheduled(sid).value.singleOrNull()?.text == "чистовик" }
    }

    /** «Удалить» in a scheduled message's menu asks first; confirmed, the message is no longer scheduled. */
    @Test fun scheduledMessageRemoved() = openChat(chatWithScheduled("не надо")) { sid ->
        compose.tap(hasText("не надо"), scroll = false)
        compose.onNodeWithText("Удалить").performClick()
        compose.waitForText("Удалить запланированное сообщение?")
        compose.onNodeWithText("Удалить").performClick()
        waitFor { client.scheduled(sid).value.isEmpty() && compose.onAllNodesWithText("не надо").fetchSemanticsNodes().isEmpty() }
    }

    /** Signs in with the computer's chat and puts [text] in its queue on the relay as the computer left it, not taken by
     *  the agent and blocked for [reason], before the chat is shown; gives its id. */
    private fun chatWithStuck(text: String, reason: String) = AppRun.signedInWithChat(relay.url).also { sid ->
        val body = client.buildPendingBody(sid, text, Delivery.Send, null, emptyMap(), "stuck-$reason")
        RelayStandIn.current!!.store.accounts.values.firstNotNullOf { it.sessions[sid] }.pending +=
            JsonObject(body + mapOf("status" to JsonPrimitive("queued"), "deliveryBlockedReason" to JsonPrimitive(reason)))
    }

    /** A queued message the computer could not deliver stands under the history; «Erneut senden» sends it again and the agent answers. */
    @Test fun blockedQueuedMessageSentAgain() = openChat(chatWithStuck("застряло", "provider_unavailable_before_acceptance")) {
        compose.tap(hasText("Erneut senden"), scroll = false)
        compose.waitForText("Получил: «застряло» (1 слово)")
    }

    /** «Verwerfen» on a blocked queued message asks first; confirmed, it leaves the queue and the chat. */
    @Test fun blockedQueuedMessageRemoved() = openChat(chatWithStuck("лишнее", "provider_unavailable_before_acceptance")) { sid ->
        compose.tap(hasText("Verwerfen"), scroll = false)
        compose.waitForText("Удалить это сообщение?")
        compose.onNodeWithText("Удалить").performClick()
        waitFor { client.pending(sid).value.isEmpty() && compose.onAllNodesWithText("лишнее").fetchSemanticsNodes().isEmpty() }
    }

    /** A queued message the agent may have got already is sent again as a new one with «Als neu senden …»; the agent answers it. */
    @Test fun uncertainQueuedMessageResentAsNew() = openChat(chatWithStuck("повтор", "delivery_outcome_uncertain")) {
        compose.tap(hasText("Als neu senden …"), scroll = false)
        compose.waitForText("Получил: «повтор» (1 слово)")
    }

    /** «Ausblenden» hides a queued message the agent may have got already: the relay marks it dismissed and the chat no longer shows it. */
    @Test fun uncertainQueuedMessageHidden() = openChat(chatWithStuck("скрыть", "delivery_outcome_uncertain")) { sid ->
        compose.tap(hasText("Ausblenden"), scroll = false)
        waitFor { client.pending(sid).value.single().discarded && compose.onAllNodesWithText("скрыть").fetchSemanticsNodes().isEmpty() }
    }

    /** A reaction picked in an answer's long-press menu stands under its bubble as the owner's, its reactors listed; tapped, it goes. */
    @Test fun reactionFromTheMessageMenu() = openAndType("реакция") {
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("Получил: «реакция» (1 слово)")
        messageMenu("Получил: «реакция» (1 слово)", hasContentDescription("👍"))
        val chip = hasContentDescription("👍 — вы")
        waitFor { compose.onAllNodes(chip).fetchSemanticsNodes().isNotEmpty() }
        // A long press lists who reacted; a tap on one's own takes it back.
        compose.onNode(chip).performTouchInput { longClick() }
        compose.waitForText("1 реакция")
        compose.onNode(chip).performClick()
        waitFor { compose.onAllNodes(chip).fetchSemanticsNodes().isEmpty() }
    }

    /** One's own message's long-press menu: copy, send again, reply (quoted over the composer), edit and send (back in the draft), select text (full screen). */
    @Test fun ownMessageMenu() = openAndType("меню") { sid ->
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("Получил: «меню» (1 слово)")
        messageMenu("меню", hasText("Копировать"))
        waitFor { AppRun.app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.contains("меню") == true }
        messageMenu("меню", hasText("Отправить ещё раз"))
        waitFor { ChatNormalizer.normalize(client.transcript(sid).value.rows.values.sortedBy { it.seq }).count { it is ChatItem.User && it.text == "меню" } == 2 }
        messageMenu("меню", hasText("Ответить"))
        compose.waitForText("Ответ на своё сообщение")
        messageMenu("меню", hasText("Изменить и отправить"))
        waitFor { compose.onAllNodes(hasTestTag(COMPOSER_TAG) and hasText("меню")).fetchSemanticsNodes().isNotEmpty() }
        messageMenu("меню", hasText("Выделить текст"))
        compose.waitForText("Текст сообщения")
        compose.onNodeWithContentDescription("Закрыть").performClick()
        waitFor { compose.onAllNodesWithText("Текст сообщения").fetchSemanticsNodes().isEmpty() }
    }

    /** The agent's permission requests stand over the composer: one allowed from the bar, the next refused from its sheet with a
     *  comment, which reaches the agent as a message; the computer gets each answer. */
    @Test fun permissionAnsweredInTheChat() = openChat { sid ->
        val session = RelayStandIn.current!!.store.accounts.values.firstNotNullOf { it.sessions[sid] }
        val ask = { id: String -> session.agentState = jsonOf("requests" to jsonOf(id to jsonOf("tool" to "Write", "arguments" to jsonOf("file_path" to "notes-$id.md"), "createdAt" to 1))); session.agentStateVersion++; runBlocking { client.refreshSession(sid) } }
        val status = { id: String -> session.agentState.jsonObject["completedRequests"]?.jsonObject?.get(id)?.jsonObject?.get("status")?.jsonPrimitive?.content }
        ask("r1")
        // The bar's buttons act once their request has shown a moment: tapped until the answer is in and the bar has gone.
        waitFor {
            if (compose.onAllNodesWithText("Разрешить").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("Разрешить").performClick()
            status("r1") != null && compose.onAllNodesWithText("Агент просит", substring = true).fetchSemanticsNodes().isEmpty()
        }
        assertEquals("approved", status("r1"))
        ask("r2")
        compose.tap(hasText("notes-r2.md", substring = true), scroll = false)
        compose.onNodeWithText("Запретить с комментарием").performClick()
        compose.onNode(hasSetTextAction() and hasText("Комментарий для агента")).performTextInput("иначе")
        compose.onNodeWithText("Отправить").performClick()
        waitFor { status("r2") == "denied" && ChatNormalizer.normalize(client.transcript(sid).value.rows.values.sortedBy { it.seq }).any { it is ChatItem.User && it.text == "иначе" } }
    }

    /** «Переслать» in an answer's menu opens the forward sheet: the answer, sent to the computer's other chat, arrives there as a forward. */
    @Test fun answerForwardedFromItsMenu() = openAndType("перешли") { sid ->
        val other = runBlocking { client.machineRpc(client.sessions.value[sid]!!.machineId!!, "daemon.directSessions.adopt", jsonOf("remoteSessionId" to "two", "path" to "/home/standin/two"))["sessionId"].str!!.also { client.refreshSession(it) } }
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("Получил: «перешли» (1 слово)")
        messageMenu("Получил: «перешли» (1 слово)", hasText("Переслать"))
        val rows = isToggleable() and hasAnyAncestor(hasTestTag(FORWARD_LIST_TAG))
        waitFor { compose.onAllNodes(rows).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(rows).fetchSemanticsNodes().indices.forEach { compose.onAllNodes(rows)[it].performClick() }
        compose.onNodeWithTag(FORWARD_SEND_TAG).performClick()
        runBlocking { client.openSession(other, viewing = true) }
        waitFor { ChatNormalizer.normalize(client.transcript(other).value.rows.values.sortedBy { it.seq }).any { it is ChatItem.User && it.forward != null } }
    }

    /** A chat whose agent stopped shows the pause banner; «Продолжить» resumes it on the computer and the banner goes. */
    @Test fun pausedChatResumedFromItsBanner() = openChat { sid ->
        RelayStandIn.current!!.store.accounts.values.firstNotNullOf { it.sessions[sid] }.active = false
        runBlocking { client.refreshSession(sid) }
        compose.tap(hasText("Продолжить"), scroll = false)
        compose.waitForText("Чат возобновлён")
        waitFor { client.sessions.value[sid]!!.active && compose.onAllNodesWithText("Чат на паузе", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    /** «Продолжить с этого сообщения» forks the chat before the message: the copy, holding the text as its draft, is opened. */
    @Test fun chatForkedFromAMessage() = openAndType("ветка") { sid ->
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("Получил: «ветка» (1 слово)")
        messageMenu("ветка", hasText("Продолжить с этого сообщения"))
        var opened: Intent? = null
        waitFor { shadowOf(AppRun.app).nextStartedActivity?.also { opened = it } != null }
        val fork = opened!!.getStringExtra("sessionId")!!
        assertTrue(fork != sid && fork in client.sessions.value)
        assertEquals("ветка", AppRun.app.container.prefs.draft(fork))
    }

    /** «Откатить разговор до сюда», confirmed, has the computer's agent drop the turns after the message. */
    @Test fun conversationRolledBackToAMessage() = openAndType("откат") { sid ->
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("Получил: «откат» (1 слово)")
        messageMenu("откат", hasText("Откатить разговор до сюда"))
        compose.onNodeWithText("Откатить").performClick()
        val seq = ChatNormalizer.normalize(client.transcript(sid).value.rows.values.sortedBy { it.seq }).filterIsInstance<ChatItem.User>().first { it.text == "откат" }.seq
        val standIn = RelayStandIn.current!!
        val account = standIn.store.byToken(client.creds.token)!!.first
        waitFor { standIn.computer.told(account, "zenmerex.turns")["rollback"]?.jsonObject?.get("upToSeq")?.jsonPrimitive?.long == seq }
    }

    /** A chat steered from the computer's terminal shows so; «Забрать управление» takes its control to this device and the banner goes. */
    @Test fun controlTakenFromTheComputer() = openChat { sid ->
        RelayStandIn.current!!.store.accounts.values.firstNotNullOf { it.sessions[sid] }.run { agentState = jsonOf("controlledByUser" to true); agentStateVersion++ }
        runBlocking { client.refreshSession(sid) }
        compose.tap(hasText("Забрать управление"), scroll = false)
        waitFor { client.sessions.value[sid]?.controlledByUser == false && compose.onAllNodesWithText("Сейчас чатом управляет окно команд").fetchSemanticsNodes().isEmpty() }
    }

    /** The chat menu's «Уведомления» mutes this chat in the account's notification policy. */
    @Test fun chatNotificationsFromTheMenu() = openChat { sid ->
        menu("Уведомления")
        compose.onNodeWithText("Не уведомлять").performClick()
        waitFor { NotifyPolicy.of(client.accountSettings.value).chats[sid] == NotifyPolicy.Chat.Mute }
    }

    /** Opening a chat with an answer not yet seen marks it read once its newest message shows. */
    @Test fun shownAnswerMarksTheChatRead() = openAndType("read me") { sid ->
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("Получил: «read me» (2 слов)")
        waitFor { client.sessions.value[sid]!!.let { it.seq > 1 && !it.unread && !it.untracked } }
    }

    /** Export from the chat menu: the chat's markdown copied to the clipboard, shared through the chooser and saved to a file. */
    @Test fun exportFromTheMenu() = openChat { sid ->
        val title = client.sessions.value[sid]!!.title
        menu("Экспорт")
        compose.onNodeWithText("Копировать").performClick()
        compose.waitForText("Скопировано")
        assertTrue(AppRun.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.contains(title))
        menu("Экспорт")
        compose.onNodeWithText("Поделиться").performClick()
        var shared: Intent? = null
        waitFor { shadowOf(AppRun.app).nextStartedActivity?.also { shared = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, shared!!.action)
        // «Сохранить»: the document picked in the system's save dialog gets the markdown.
        menu("Экспорт")
        compose.onNodeWithText("Сохранить").performClick()
        var asked: ShadowActivity.IntentForResult? = null
        waitFor { onActivity { a -> asked = generateSequence { shadowOf(a).nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_CREATE_DOCUMENT } }; asked != null }
        val file = Uri.parse("content://docs/chat.md")
        val saved = ByteArrayOutputStream().also { shadowOf(AppRun.app.contentResolver).registerOutputStream(file, it) }
        onActivity { shadowOf(it).receiveResult(asked!!.intent, Activity.RESULT_OK, Intent().setData(file)) }
        waitFor { saved.toString(Charsets.UTF_8).contains(title) }
    }

    /** «Медиа и файлы» from the chat menu: a link sent in the chat stands under «Ссылки» once the relay has it (the tab scrolled into view), and a tap there opens it. */
    @Test fun sharedLinkFromTheMenu() = openAndType("см. [пример](https://example.org/zx)") {
        compose.onNodeWithTag(SEND_TAG).performClick()
        menu("Медиа и файлы")
        compose.onNodeWithText("Ссылки").performScrollTo().performClick()
        compose.waitForText("https://example.org/zx")
        compose.onAllNodesWithText("https://example.org/zx").onFirst().performClick()
        assertEquals("https://example.org/zx", shadowOf(AppRun.app).nextStartedActivity.dataString)
    }

    /** «Медиа и файлы» searches the chat's whole history: a sent message is found, and opening it closes the panel onto the chat. */
    @Test fun messageFoundFromTheMediaPanel() = openAndType("черника") {
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("Получил: «черника» (1 слово)")
        menu("Медиа и файлы")
        compose.onNodeWithContentDescription("Поиск в истории чата").performClick()
        compose.onNode(hasSetTextAction() and hasText("Поиск в истории чата")).performTextInput("черника")
        compose.tap(hasText("черника", substring = true) and hasText("Вы"), scroll = false)
        waitFor { compose.onAllNodesWithText("Найденные сообщения").fetchSemanticsNodes().isEmpty() }
    }

    /** The chat menu's «Навигатор» lists one's own messages; a tap on one closes it onto the chat. */
    @Test fun navigatorListsOwnMessages() = openAndType("голубика") {
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("Получил: «голубика» (1 слово)")
        menu("Навигатор")
        compose.tap(hasText("голубика") and hasText("вы"), scroll = false)
        waitFor { compose.onAllNodesWithText("Ваши сообщения").fetchSemanticsNodes().isEmpty() }
    }

    /** A long answer arriving below the screen's end is followed: the list stays at its newest line. */
    @Test fun newestAnswerIsFollowed() = openAndType(List(25) { "строка" }.joinToString("\n\n")) {
        compose.onNodeWithTag(SEND_TAG).performClick()
        compose.waitForText("строка» (25 слов)")
    }

    /** A message swiped left is replied to; the reply's quote, tapped far below its original, brings the original back into view. */
    @Test fun quoteJumpsToTheOriginal() = openAndType("первое") { sid ->
        val answered = { text: String -> waitFor { ChatNormalizer.normalize(client.transcript(sid).value.rows.values.sortedBy { it.seq }).any { it is ChatItem.AgentText && text in it.text } } }
        compose.onNodeWithTag(SEND_TAG).performClick()
        answered("«первое»")
        compose.onNodeWithTag(COMPOSER_TAG).performTextInput(List(25) { "строка" }.joinToString("\n\n"))
        compose.onNodeWithTag(SEND_TAG).performClick()
        answered("(25 слов)")
        // The first message, swiped left, is the one replied to.
        compose.onNodeWithTag(CHAT_LIST_TAG).performScrollToNode(hasText("первое"))
        compose.onNodeWithText("первое").performTouchInput { swipeLeft(centerRight.x, centerRight.x - 200.dp.toPx()) }
        compose.waitForText("Ответ на своё сообщение")
        compose.onNodeWithTag(COMPOSER_TAG).performTextInput("ответ")
        compose.onNodeWithTag(SEND_TAG).performClick()
        answered("ответ»")
        compose.onNodeWithTag(CHAT_LIST_TAG).performScrollToIndex(0)
        compose.onNodeWithContentDescription("Ответ на сообщение: Вы").performClick()
        compose.waitForText("Получил: «первое» (1 слово)")
    }

    /** A file on the clipboard, pasted from the attach sheet, goes out with the message; its row then saves it on the phone. */
    @Test fun clipboardFileIsAttachedAndSent() = openChat { sid ->
        val copied = Uri.parse("content://clip/note.txt")
        shadowOf(AppRun.app.contentResolver).registerInputStream(copied, "clipboard file".byteInputStream())
        AppRun.app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newRawUri("note", copied))
        compose.onNodeWithContentDescription("Прикрепить").performClick()
        compose.onNodeWithText("Вставить").performClick()
        waitFor { compose.onAllNodes(hasText("file", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(SEND_TAG).performClick()
        waitFor { ChatNormalizer.normalize(client.transcript(sid).value.rows.values.sortedBy { it.seq }).any { it is ChatItem.User && it.attachments.isNotEmpty() } }
        compose.tap(hasContentDescription("Сохранить"), scroll = false)
        waitFor { compose.onAllNodes(hasText("Сохранено:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The theme's chat wallpaper (Arctic's solid day canvas) is drawn behind the chat's history. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun themeWallpaperBehindTheHistory() {
        AppRun.app.container.prefs.run { themeMode = ThemeMode.Light; activeCustomTheme = "tg-arctic" }
        openChat {
            val map = compose.onNodeWithTag(CHAT_LIST_TAG).captureToImage().toPixelMap()
            assertTrue((0 until map.width).count { map[it, map.height / 2] == Color(0xFFD8E4F3) } > map.width / 2)
        }
    }

    /** The empty draft's mic records through the composer's dictation bar; the computer stand-in recognises no speech, which the composer says. */
    @Test fun micDictatesIntoTheDraft() = openChat {
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        AppRun.quietMic()
        compose.onNodeWithContentDescription("Диктовка").performClick()
        // Half a second is said before the take is stopped (a shorter one is dropped as too short).
        waitFor { File(AppRun.app.filesDir, "dictation").listFiles().orEmpty().any { it.length() >= PcmWav.HEADER + 16_000 } }
        compose.tap(hasContentDescription("Закончить запись в черновик"), scroll = false)
        waitFor { compose.onAllNodes(hasText("нет распознавания речи", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
