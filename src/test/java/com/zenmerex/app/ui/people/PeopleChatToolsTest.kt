package com.zenmerex.app.ui.people

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.graphics.toPixelMap
import kotlin.math.abs
import androidx.compose.ui.test.percentOffset
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.noBanner
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.people.FriendInvite
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A people chat's draft, search, mentions and menu, and the People pages, from the app's start (the People tab). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PeopleChatToolsTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createAndroidComposeRule<MainActivity>()
    private val tmp = TemporaryFolder()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(AppRun.withStartup(compose))

    private lateinit var bob: HappierClient
    private lateinit var karl: HappierClient

    @After fun release() = PeopleOutbox.release(bob)

    /** Bob signed in through the app, and Karl, who has a username and a card that binds his key, beside him. */
    private fun bobAndKarl() {
        AppRun.signedIn(relay.url)
        bob = AppRun.app.container.client.value!!
        karl = runBlocking {
            HappierClient(boundAccount(relay.url), tmp.newFolder(), tmp.newFolder()).also {
                it.loadProfile(); it.setName("Карл"); it.setUsername("karl" + kotlin.random.Random.nextInt(1_000_000, 9_999_999))
            }
        }
    }

    /** [bobAndKarl] as friends, Karl having written [said] in their chat; gives the chat. */
    private fun friends(vararg said: String): String {
        bobAndKarl()
        return runBlocking {
            bob.loadProfile(); bob.setName("Боб")
            bob.addFriend(karl.me.value!!.id); karl.addFriend(bob.me.value!!.id)
            karl.peopleChat(karl.friends().first()).also { sid ->
                said.forEach { karl.sendPeopleMessage(sid, bob.me.value!!.id, it, null, emptyList(), null, null) }
                bob.refreshSession(sid)
            }
        }
    }

    private fun openPeople() {
        compose.waitForText("Работа")
        compose.onNodeWithContentDescription("Люди").performClick()
    }

    /** Opens the chat list's row [title] (once the banner of a new message left the top) and waits for the chat's composer. */
    private fun openRow(title: String) {
        compose.waitForText(title)
        compose.noBanner()
        compose.tap(hasText(title))
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Прикрепить")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The search field whose hint is [hint]. */
    private fun field(hint: String) = compose.onNode(hasSetTextAction() and hasAnySibling(hasText(hint)))

    /** What is typed stays as the chat's draft: the chat list shows it, and the chat gives it back. */
    @Test fun draftKept() {
        friends("Что берём?")
        openPeople()
        openRow("Карл")
        compose.onNode(hasSetTextAction()).performTextInput("Возьму палатку")
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitForText("Черновик: Возьму палатку")
        openRow("Карл")
        compose.waitForText("Возьму палатку")
    }

    /** The ⋮ menu's search finds a message of the chat and goes to it. */
    @Test fun searchInChat() {
        friends("Котелок на троих", "Выходим в шесть")
        openPeople()
        openRow("Карл")
        compose.waitForText("Выходим в шесть")
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Поиск").performClick()
        field("Поиск в чате").performTextInput("котел")
        compose.waitForText("Найденные сообщения")
        // The found row lies over the chat's own bubble of that message: the last of the two.
        compose.onAllNodes(hasText("Котелок", substring = true) and hasClickAction()).onLast().performClick()
        compose.waitForText("1 из 1")
    }

    /** The ⋮ menu's «Медиа и файлы»: a link Karl sent stands under «Ссылки», and a tap there opens it. */
    @Test fun sharedLinkOfTheChat() {
        friends("Маршрут: [карта](https://example.org/route)")
        openPeople()
        openRow("Карл")
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Медиа и файлы").performClick()
        compose.onNodeWithText("Ссылки").performClick()
        compose.waitForText("https://example.org/route")
        compose.onNodeWithText("https://example.org/route").performClick()
        assertEquals("https://example.org/route", shadowOf(AppRun.app).nextStartedActivity.dataString)
    }

    /** A file Karl sent, saved from its message's menu: it is kept on the phone («Сохранено: …»). */
    @Test fun fileSaved() {
        val sid = friends()
        val file = tmp.newFile("plan.txt").apply { writeText("палатка, котелок") }
        runBlocking {
            karl.sendPeopleMessage(sid, bob.me.value!!.id, "", null, listOf(sealIntoChat(karl, sid, file, "plan.txt", "text/plain", asFile = true)!!), null, null)
            bob.refreshSession(sid)
        }
        openPeople()
        openRow("Карл")
        compose.waitForText("📎 plan.txt")
        compose.onNodeWithText("📎 plan.txt").performClick()
        compose.onNodeWithText("Сохранить «plan.txt»").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Сохранено: ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** In a group, "@" and the first letters offer the members; the picked one goes out as a mention. */
    @Test fun mentionInGroup() {
        friends()
        val group = runBlocking { bob.createPeopleGroup("Походы", bob.friends()).sessionId.also { bob.refreshSession(it); karl.refreshSession(it) } }
        openPeople()
        openRow("Походы")
        compose.onNode(hasSetTextAction()).performTextInput("Привет, @ка")
        compose.onAllNodes(hasText("Карл") and hasClickAction()).onFirst().performClick()
        compose.onNodeWithContentDescription("Отправить").performClick()
        val login = karl.me.value!!.username!!
        compose.waitUntil(15_000) {
            runBlocking { karl.loadLatest(group) }
            People.messages(karl.transcript(group).value.rows.values, karl.me.value!!.id).any { it.text == "Привет, @$login" }
        }
    }

    /** A row's long press pins Karl's chat, the pinned group's handle moves it above him, then the menu mutes and deletes his chat. */
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @Test fun chatListRows() {
        val sid = friends("Привет")
        val group = runBlocking { bob.createPeopleGroup("Походы", bob.friends()).sessionId.also { bob.refreshSession(it); bob.updateAccountSettings { s -> People.pins.withPinned(s, it, true) } } }
        openPeople()
        openRow("Походы")
        compose.onNodeWithContentDescription("Назад").performClick()
        fun menu(item: String) {
            compose.onAllNodes(hasContentDescription("Карл") and hasClickAction()).onFirst().performTouchInput { longClick() }
            compose.onNodeWithText(item).performClick()
        }
        menu("Закрепить")
        compose.waitUntil(15_000) { People.pins.keys(bob.accountSettings.value) == listOf(group, sid) }
        compose.onNode(hasContentDescription("Перетащить «Карл»"), useUnmergedTree = true).performCustomAccessibilityActionWithLabel("Выше")
        compose.waitUntil(15_000) { People.pins.keys(bob.accountSettings.value) == listOf(sid, group) }
        menu("Без звука")
        compose.waitUntil(15_000) { NotifyPolicy.of(bob.accountSettings.value).muted(sid) }
        menu("Удалить чат")
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(15_000) { sid in People.deleted(bob.accountSettings.value) }
    }

    /** The chat list's search finds a message in Karl's chat (a row apart from his chat's own) and opens the chat. */
    @Test fun searchAcrossChats() {
        friends("Котелок на троих")
        openPeople()
        compose.waitForText("Карл")
        field("Поиск по сообщениям").performTextInput("котел")
        // The hit, neither his chat's row nor the banner of his message.
        compose.tap(hasText("Котелок", substring = true) and !hasContentDescription("Карл"))
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Прикрепить")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Karl's invite link typed into «Добавить по QR-коду» sends him a friend request, which the page then lists under «Ждут ответа». */
    @Test fun friendByLink() {
        bobAndKarl()
        val link = runBlocking { karl.friendCard().webLink() }
        openPeople()
        compose.onNodeWithContentDescription("Новое сообщение").performClick()
        compose.onNodeWithText("Добавить по QR-коду").performClick()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(link)
        compose.onNodeWithText("Открыть ссылку").performClick()
        compose.onNodeWithText("Добавить в друзья").performClick()
        compose.waitForText("Запрос отправлен")
        compose.waitUntil(15_000) { runBlocking { karl.friends() }.any { it.id == bob.me.value!!.id } }
        compose.onNodeWithText("Готово").performClick()
        compose.waitForText("Ждут ответа")
    }

    /** On the new message page's white card, an incoming request's decline ✕ and a sent one's «Отменить» stand out from the card. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun requestButtonsShowOnTheCard() {
        bobAndKarl()
        val ann = runBlocking { HappierClient(AuthService.createAccount(relay.url, null).first, tmp.newFolder(), tmp.newFolder()).also { it.loadProfile(); it.setName("Анна") } }
        runBlocking { bob.loadProfile(); karl.addFriend(bob.me.value!!.id); bob.addFriend(ann.me.value!!.id) }
        openPeople()
        compose.onNodeWithContentDescription("Новое сообщение").performClick()
        compose.waitForText("Ждут ответа")
        // Some pixel of the control differs clearly from its corner, which is the card.
        fun standsOut(node: SemanticsMatcher) = compose.onNode(node).captureToImage().toPixelMap().let { map ->
            val card = map[0, 0]
            (0 until map.width).any { x -> (0 until map.height).any { y ->
                map[x, y].let { abs(it.red - card.red) + abs(it.green - card.green) + abs(it.blue - card.blue) > 0.6f }
            } }
        }
        assertTrue(standsOut(hasContentDescription("Отклонить") and hasClickAction()))
        assertTrue(standsOut(hasText("Отменить") and hasClickAction()))
    }

    /** A new group with Karl and an emoji for its photo is made on the relay with that photo. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun newGroupWithPhoto() {
        friends()
        openPeople()
        compose.onNodeWithContentDescription("Новое сообщение").performClick()
        compose.onNodeWithText("Новая группа").performClick()
        compose.waitForText("Карл")
        compose.onNodeWithText("Карл").performClick()
        compose.onNodeWithText("Далее · 1").performClick()
        compose.onNodeWithContentDescription("Фото группы").performClick()
        compose.onNodeWithText("Эмодзи").performClick()
        compose.onNodeWithText("Сделать аватаркой").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Походы")
        compose.onNodeWithText("Создать группу").performClick()
        compose.waitUntil(15_000) { bob.sessions.value.values.any { People.isGroup(it) && PeopleGroups.photo(it.metadata) != null } }
    }

    /** A group's photo opens from its info page's header, then full screen in the viewer, which fetches the photo itself. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun groupPhotoViewer() {
        friends()
        val photo = groupPhotoOf(encodeJpeg(androidx.compose.ui.graphics.ImageBitmap(64, 64))!!)!!
        runBlocking { bob.createPeopleGroup("Походы", bob.friends(), photo).sessionId.also { bob.refreshSession(it) } }
        openPeople()
        openRow("Походы")
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Информация о группе").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabel("Открыть фото")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(clickLabel("Открыть фото")).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabel("Открыть на весь экран")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(clickLabel("Открыть на весь экран")).performClick()
        compose.onNodeWithContentDescription("Закрыть").assertExists()
        compose.waitUntil(15_000) { java.io.File(AppRun.app.cacheDir, "media").walk().any { it.isFile && it.readBytes().contentEquals(photo.jpeg) } }
    }

    /** Group info's ✎ (the unlabelled button before its ⋮) opens the edit sheet, whose history row hides the past from new members. */
    @Test fun hideHistory() {
        friends()
        val group = runBlocking { bob.createPeopleGroup("Походы", bob.friends()).sessionId.also { bob.refreshSession(it) } }
        openPeople()
        openRow("Походы")
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Информация о группе").performClick()
        compose.waitForText("Добавить участников")
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription("Назад"))).onFirst().performClick()
        compose.onAllNodes(hasText("История для новых участников")).onLast().performClick()
        compose.waitUntil(15_000) { runBlocking { karl.refreshSession(group) }!!.metadata[People.META]["historyHidden"].bool == true }
        compose.waitForText("Скрыта")
    }

    /** The chat's ⋮ «Профиль» shows Karl's card with his username; its header mutes the chat, its menu deletes it. */
    @Test fun personProfile() {
        val sid = friends("Привет")
        openPeople()
        openRow("Карл")
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Профиль").performClick()
        compose.waitForText("@" + karl.me.value!!.username)
        compose.onNodeWithText("Без звука").performClick()
        compose.waitUntil(15_000) { NotifyPolicy.of(bob.accountSettings.value).muted(sid) }
        // The profile's own menu (the unlabelled button beside «Назад») deletes the chat for me.
        compose.onNode(hasClickAction() and hasAnySibling(hasContentDescription("Назад"))).performClick()
        compose.onNodeWithText("Удалить чат").performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(15_000) { sid in People.deleted(bob.accountSettings.value) }
    }

    /** Karl's photo opens from his profile's header, then full screen in the photo viewer, which closes again. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun personPhotoViewer() {
        friends("Привет")
        runBlocking { karl.setAvatar(encodeJpeg(androidx.compose.ui.graphics.ImageBitmap(64, 64))!!); bob.loadNames() }
        openPeople()
        openRow("Карл")
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Профиль").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabel("Открыть фото")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(clickLabel("Открыть фото")).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabel("Открыть на весь экран")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(clickLabel("Открыть на весь экран")).performClick()
        // The viewer's window, titled with his name, closes again.
        compose.onNode(hasContentDescription("Закрыть") and hasAnySibling(hasText("Карл"))).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Закрыть")).fetchSemanticsNodes().isEmpty() }
    }

    /** My profile's «Выбрать фото» → «Эмодзи» makes an emoji avatar: my photo, which the header then opens. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun emojiAvatar() {
        bobAndKarl()
        openPeople()
        compose.onNode(clickLabel("Мой профиль")).performClick()
        compose.onNodeWithText("Выбрать фото").performClick()
        compose.onNodeWithText("Эмодзи").performClick()
        compose.onNodeWithText("Сделать аватаркой").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabel("Открыть фото")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, bob.me.value!!.photos.size)
    }

    /** «Выбрать фото» → «Галерея», then «Камера»: what the system's picker and camera give, cropped, becomes my photo each time. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun photoFromGalleryAndCamera() {
        bobAndKarl()
        shadowOf(AppRun.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val picked = Uri.parse("content://docs/photo.jpg")
        shadowOf(AppRun.app.contentResolver).registerInputStream(picked, encodeJpeg(androidx.compose.ui.graphics.ImageBitmap(48, 32))!!.inputStream())
        openPeople()
        compose.onNode(clickLabel("Мой профиль")).performClick()
        fun take(tile: String, result: (Intent) -> Intent) {
            compose.onNodeWithText("Выбрать фото").performClick()
            compose.onNodeWithText(tile).performClick()
            compose.waitUntil(15_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
            val asked = shadowOf(compose.activity).nextStartedActivityForResult.intent
            shadowOf(compose.activity).receiveResult(asked, Activity.RESULT_OK, result(asked))
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Установить фотографию") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Установить фотографию").performClick()
        }
        take("Галерея") { Intent().setData(picked) }
        compose.waitUntil(15_000) { bob.me.value!!.photos.size == 1 }
        take("Камера") { asked ->
            val shot = File(AppRun.app.cacheDir, "camera/" + asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment)
            shot.writeBytes(encodeJpeg(androidx.compose.ui.graphics.ImageBitmap(32, 48))!!)
            Intent()
        }
        compose.waitUntil(15_000) { bob.me.value!!.photos.size == 2 }
    }

    /** My two photos: the viewer's first action on the older one makes it main (and closes the viewer); «Удалить фото» is taken back by «Вернуть», then deletes. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun myPhotos() {
        bobAndKarl()
        runBlocking { repeat(2) { bob.setAvatar(encodeJpeg(androidx.compose.ui.graphics.ImageBitmap(64 + it, 64))!!) } }
        val older = bob.me.value!!.photos.last().id
        openPeople()
        compose.onNode(clickLabel("Мой профиль")).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabel("Открыть фото")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(clickLabel("Открыть фото")).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabel("Открыть на весь экран")).fetchSemanticsNodes().isNotEmpty() }
        // A tap on the open photo's right third steps to the older one, which then opens full screen.
        compose.onNode(clickLabel("Открыть на весь экран")).performTouchInput { click(percentOffset(0.9f, 0.5f)) }
        compose.onNode(clickLabel("Открыть на весь экран")).performClick()
        compose.waitForText("2 / 2")
        // The viewer's bar: «Закрыть», then the photo's actions (make main, delete), unlabelled.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription("Закрыть"))).onFirst().performClick()
        compose.waitUntil(15_000) { bob.me.value!!.photos.first().id == older }
        fun delete() {
            compose.onNodeWithText("Выбрать фото").performClick()
            compose.onNodeWithText("Удалить фото").performClick()
            compose.waitForText("Фото удалено")
        }
        delete()
        compose.onNodeWithText("Вернуть").performClick()
        compose.waitUntil(15_000) { bob.deletingPhotos.value.isEmpty() }
        delete()
        compose.waitUntil(20_000) { bob.me.value!!.photos.size == 1 }
    }

    /** My profile's share button (the unlabelled one between back and ⋮) shows my QR card; its copied link adds me to Karl's friends. */
    @Test fun myQrCard() {
        bobAndKarl()
        runBlocking { bob.loadProfile(); bob.setUsername("bob" + kotlin.random.Random.nextInt(1_000_000, 9_999_999)) }
        openPeople()
        compose.onNode(clickLabel("Мой профиль")).performClick()
        compose.waitForText("Выбрать фото")
        val bare = SemanticsMatcher("unlabelled") { !it.config.contains(SemanticsProperties.ContentDescription) && !it.config.contains(SemanticsProperties.Text) }
        compose.onAllNodes(hasClickAction() and bare)[1].performClick()
        compose.waitForText("Пригласить друга")
        compose.onNodeWithText("Скопировать", substring = true).performClick()
        val text = AppRun.app.getSystemService(android.content.ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        val card = FriendInvite.parse(text.substringAfter(": ").substringBefore("\n"))!!
        assertTrue(runBlocking { karl.addFriendByCard(card) } is HappierClient.FriendScan.Added)
    }

    /** «Заблокировать» in the chat's menu blocks Karl; my profile → «Настройки» → «Заблокированные» unblocks him. */
    @Test fun blockAndUnblock() {
        friends("Привет")
        val karlId = karl.me.value!!.id
        openPeople()
        openRow("Карл")
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Заблокировать").performClick()
        compose.waitUntil(15_000) { karlId in People.blocked(bob.accountSettings.value) }
        openSettings()
        compose.onNodeWithText("Заблокированные").performClick()
        compose.onNodeWithText("Разблокировать").performClick()
        compose.waitUntil(15_000) { People.blocked(bob.accountSettings.value).isEmpty() }
    }

    /** People settings: the typing switch turns the «печатает…» mark off for this app. */
    @Test fun peopleSettings() {
        bobAndKarl()
        openPeople()
        openSettings()
        compose.onNodeWithText("Показывать, что я печатаю").performClick()
        compose.waitUntil(15_000) { !AppRun.app.container.prefs.peopleShowTyping }
    }


    /** What a click labelled [label] (as an avatar's) acts on. */
    private fun clickLabel(label: String) = SemanticsMatcher(label) { it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == label }

    /** My avatar on the chat list opens my profile, its «Настройки» the people settings. */
    private fun openSettings() {
        compose.onNode(clickLabel("Мой профиль")).performClick()
        compose.onNodeWithText("Настройки").performClick()
        compose.waitForText("Конфиденциальность")
    }
}
