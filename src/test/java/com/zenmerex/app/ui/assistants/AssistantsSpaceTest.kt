package com.zenmerex.app.ui.assistants

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.AssistantBrowser
import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.assistants.AssistantMemory
import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.assistants.AssistantSleepTime
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.model.Subagents
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.automations.saveAutomation
import com.zenmerex.app.ui.people.boundAccount
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Assistants space from the app's start: the tab lists the account's assistants; an assistant's chat leads to its profile and settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AssistantsSpaceTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules = AppRun.withStartup(compose)
    @get:Rule val relay = AppRun.Relay()

    private val client get() = AppRun.app.container.client.value!!
    private fun listed() = Assistants.list(client.sessions.value.values, client.accountSettings.value)
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Signs in, lets the stand-in computer join, makes Тоша on it (unless not [make]) and opens the Assistants tab. */
    private fun openSpace(make: Boolean = true, body: () -> Unit) {
        val creds = AppRun.signedIn(relay.url)
        AuthService.run { runBlocking { approveLink(creds, parseLink(RelayStandIn.computerLink())!!) } }
        runBlocking {
            client.refreshMachines()
            if (make) client.createAssistant(client.machines.value.keys.single(), "Тоша", "", "claude", null, null, null, Assistants.MemoryMode.Own) {}
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Работа")
            compose.onAllNodes(hasContentDescription("Ассистенты")).onFirst().performClick()
            compose.waitForText("Новый ассистент")
            body()
        }
    }

    /** Opens Тоша's chat and its menu's «Профиль ассистента». */
    private fun openProfile() {
        compose.tap(hasContentDescription("Тоша"), scroll = false)
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Меню ассистента")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Меню ассистента")).performClick()
        compose.onNode(hasText("Профиль ассистента")).performClick()
    }

    /** Opens Тоша's settings: its profile's «Настройки». */
    private fun openSettings(body: (Assistants.Assistant) -> Unit) = openSpace {
        openProfile()
        compose.onNode(hasText("Настройки")).performClick()
        compose.waitForText("Модель и мышление")
        body(listed().single())
    }

    @Test fun theTabListsTheAssistants() = openSpace { compose.waitForText("Тоша") }

    /** The profile card: the assistant's chat bar, menu «Профиль ассистента». */
    @Test fun profileFromTheChatMenu() = openSpace {
        openProfile()
        compose.waitForText("Описание")
        compose.waitForText("Память ассистента")
    }

    /** Settings overview: the profile's «Настройки» opens the assistant's settings. */
    @Test fun settingsFromTheProfile() = openSettings { compose.waitForText("Помощник на экране") }

    /** Create: «Создать» with no name is refused as the computer says and nothing is made; with a name the new chat opens. */
    @Test fun createFromTheSpace() = openSpace(make = false) {
        compose.onNode(hasText("Новый ассистент")).performClick()
        compose.onNode(hasText("Создать")).performScrollTo().performClick()
        compose.waitUntil(15_000) { shows("Не получилось") }
        assertTrue(listed().isEmpty())
        compose.onNode(hasSetTextAction() and hasText("Имя")).performTextInput("Тоша")
        compose.onNode(hasText("Создать")).performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Меню ассистента")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Тоша", listed().single().name)
    }

    /** Name and role (the overview's «Имя» and «Роль» cards): each saved in its sheet is the assistant's. */
    @Test fun nameAndRoleFromTheOverview() = openSettings {
        compose.onNode(hasContentDescription("Изменить: роль")).performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Роль")).performTextInput("Повар")
        compose.onNode(hasText("Сохранить")).performClick()
        compose.waitUntil(15_000) { listed().single().role == "Повар" }
        compose.onNode(hasContentDescription("Изменить: имя")).performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Имя")).performTextReplacement("Тоня")
        compose.onNode(hasText("Сохранить")).performClick()
        compose.waitUntil(15_000) { listed().single().name == "Тоня" }
    }

    /** Avatar: a pack picked on the overview's «Аватар» tile and saved is kept for the assistant. */
    @Test fun avatarFromTheOverview() = openSettings { a ->
        compose.onNode(hasText("Аватар") and hasClickAction()).performScrollTo().performClick()
        compose.onAllNodes(hasContentDescription("Коралл")).onFirst().performScrollTo().performClick()
        compose.onNode(hasText("Сохранить")).performClick()
        compose.waitUntil(15_000) { Assistants.avatarOf(client.accountSettings.value, a.session) == "coral" }
    }

    /** Memory page (the overview's «Память»): recall off, assignments checked and the search mode are kept for the assistant. */
    @Test fun memoryFromTheOverview() = openSettings { a ->
        val key = Assistants.avatarKey(a.session)!!
        compose.onNode(hasText("Память") and hasClickAction()).performScrollTo().performClick()
        compose.onNode(hasText("Вспоминать в разговоре")).performScrollTo().performClick()
        compose.waitUntil(15_000) { !AssistantMemoryEngine.recallOf(client.accountSettings.value, key) }
        compose.onNode(hasText("Проверка поручений")).performScrollTo().performClick()
        compose.onNode(hasText(AssistantMemoryEngine.ActionCheck.Check.title)).performClick()
        compose.waitUntil(15_000) { AssistantMemoryEngine.actionCheckOf(client.accountSettings.value, key) == AssistantMemoryEngine.ActionCheck.Check }
        compose.onNode(hasText(Assistants.MemoryMode.TITLE)).performScrollTo().performClick()
        compose.onNode(hasText(Assistants.MemoryMode.Machine.title)).performClick()
        compose.waitUntil(15_000) { Assistants.memoryModeOf(client.accountSettings.value, a.session) == Assistants.MemoryMode.Machine }
    }

    /** Model (the overview's «Модель и мышление»): another of the models the computer offers, confirmed, is asked of the computer. */
    @Test fun modelSwitchFromTheOverview() = openSettings { a ->
        val models = """{"currentModelId":"opus","availableModels":[{"":"opus","name":"Opus"},{"":"sonnet","name":"Sonnet"}]}"""
        runBlocking { client.updateMetadata(a.session.id) { JsonObject(it + ("sessionModelsV1" to Json.parseToJsonElement(models))) } }
        compose.onNode(hasText("Модель и мышление")).performScrollTo().performClick()
        compose.onNode(hasText("Модель")).performClick()
        compose.onNode(hasText("Sonnet")).performClick()
        compose.onNode(hasText("Сменить")).performClick()
        compose.waitUntil(15_000) {
            "sonnet" in runBlocking { client.machineRpc(a.session.machineId!!, "zenmerex.context.list", JsonObject(emptyMap())) }.toString()
        }
    }

    /** Thinking, plan first, helpers and the agent's mode (the model page's rows for the running network): each choice is the assistant session's. */
    @Test fun thinkingPlanHelpersAndModeFromTheModelPage() = openSettings { a ->
        val effort = """{"":"reasoning_effort","options":[{"value":"low"},{"value":"high"}]}"""
        val models = """{"currentModelId":"opus","availableModels":[{"":"opus","name":"Opus","modelOptions":[$effort]}]}"""
        runBlocking { client.updateMetadata(a.session.id) { JsonObject(it + ("sessionModelsV1" to Json.parseToJsonElement(models))) } }
        fun s() = client.sessions.value[a.session.id]!!
        compose.onNode(hasText("Модель и мышление")).performScrollTo().performClick()
        compose.onNode(hasText("Высокое")).performScrollTo().performClick()
        compose.waitUntil(15_000) { s().effort == "high" }
        compose.onNode(hasText("Сначала план")).performScrollTo().performClick()
        compose.waitUntil(15_000) { s().permissionMode == "plan" }
        compose.onNode(hasText("Помощники")).performScrollTo().performClick()
        compose.waitUntil(15_000) { Subagents.allowed(s()) }
        val modes = """{"availableModes":[{"id":"code","name":"Код"},{"id":"ask","name":"Вопросы"}],"currentModeId":"code"}"""
        runBlocking { client.updateMetadata(a.session.id) { JsonObject(it + ("sessionModesV1" to Json.parseToJsonElement(modes))) } }
        compose.waitForText("Вопросы")
        compose.onNode(hasText("Вопросы")).performScrollTo().performClick()
        compose.waitUntil(15_000) { s().currentModeId == "ask" }
    }

    /** Sleep (memory 2.0 running, as the computer marks the chat): the memory page's «Сон» shows the nights, the hour picked in «Когда спит» is kept, and «Уснуть сейчас» has the computer sleep: its night is shown. */
    @Test fun sleepTimeFromTheMemoryPage() = openSettings { a ->
        val v2 = JsonObject(mapOf("engine" to JsonPrimitive(AssistantMemoryEngine.Engine.V2.id)))
        runBlocking { client.updateMetadata(a.session.id) { JsonObject(it + (AssistantMemoryEngine.META_KEY to v2)) } }
        val hour = AssistantSleepTime.CHOICES.first { it != AssistantSleepTime.start(client.accountSettings.value) }
        compose.onNode(hasText("Память") and hasClickAction()).performScrollTo().performClick()
        compose.onNode(hasText("Сон") and hasClickAction()).performScrollTo().performClick()
        compose.waitForText("Как прошли ночи")
        compose.onNode(hasText("Когда спит")).performClick()
        compose.onNode(hasText("с ${AssistantSleepTime.hhmm(hour)} · ", substring = true)).performClick()
        compose.waitUntil(15_000) { AssistantSleepTime.start(client.accountSettings.value) == hour }
        compose.onNode(hasText("Уснуть сейчас")).performScrollTo().performClick()
        compose.waitUntil(15_000) { shows("«Память 2.0» разобрана") }
    }

    /** Memory page: a fact of «Блокнот фактов» is edited and then deleted. */
    @Test fun factEditedAndDeleted() = openSettings { a ->
        runBlocking { client.fsWrite(a.session.machineId!!, AssistantMemory.memoryDir(a.session.path!!) + "/user.md", "# Любит чай".encodeToByteArray(), create = true) }
        compose.onNode(hasText("Память") and hasClickAction()).performScrollTo().performClick()
        compose.onNode(hasText("Блокнот фактов")).performClick()
        // The notebook reads the computer's files once: its list and its read wait up to 10 s for the link, then 30 s and 60 s for the answer.
        runCatching { compose.waitUntil(110_000) { shows("Любит чай") } }.onFailure { // what the sheet shows instead
            throw AssertionError(compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().joinToString { it.config.toString() }, it)
        }
        compose.onNode(hasText("Любит чай")).performClick()
        compose.onNode(hasSetTextAction() and hasText("Любит чай", substring = true)).performTextReplacement("# Любит зелёный чай")
        compose.onNode(hasText("Сохранить")).performClick()
        compose.waitForText("Любит зелёный чай")
        compose.onNode(hasText("Любит зелёный чай")).performClick()
        compose.onNode(hasText("Удалить")).performClick()
        compose.waitForText("Пока ничего не записано")
    }

    /** Schedules (the overview's «Расписания»): a message on time sent now and another deleted; a repeat run now, paused and deleted. */
    @Test fun schedulesFromTheOverview() = openSettings { a ->
        val sid = a.session.id
        runBlocking {
            client.saveAutomation(null, "Утро", "сводка дня", HappierClient.Schedule.Manual, true, "claude", a.session.machineId, null, sid)
            client.schedule(sid, "напомни про чай", System.currentTimeMillis() + 3_600_000, localId = "s1")
            client.schedule(sid, "забудь", System.currentTimeMillis() + 7_200_000, localId = "s2")
        }
        compose.onNode(hasText("Расписания")).performScrollTo().performClick()
        compose.waitUntil(15_000) { shows("Утро") && shows("забудь") }
        compose.onAllNodes(hasText("Отправить сейчас")).onFirst().performClick()
        compose.waitUntil(15_000) { client.scheduled(sid).value.map { it.localId } == listOf("s2") }
        compose.onNode(hasText("Удалить")).performClick()
        compose.waitUntil(15_000) { client.scheduled(sid).value.isEmpty() }
        compose.onNode(hasText("Утро")).performClick()
        compose.onNode(hasText("Запустить сейчас")).performClick()
        compose.waitUntil(15_000) { shows("Повтор «Утро» запущен") }
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.waitUntil(15_000) { !runBlocking { client.listAutomations() }.single().enabled }
        compose.onAllNodes(hasText("Утро")).onFirst().performClick()
        compose.onNode(hasText("Удалить")).performClick()
        compose.onAllNodes(hasText("Удалить")).onLast().performClick()
        compose.waitUntil(15_000) { runBlocking { client.listAutomations() }.isEmpty() }
    }

    /** Context (the overview's «Контекст»): the refreshes the computer logged are listed; «Обновлять разговор» turned over is kept for the assistant. */
    @Test fun contextFromTheOverview() = openSettings { a ->
        val key = Assistants.avatarKey(a.session)!!
        val log = """{"log":[{"id":"r1","at":${System.currentTimeMillis()},"reason":"owner","outcome":"done"}]}"""
        runBlocking { client.updateMetadata(a.session.id) { JsonObject(it + ("homeagentContextV1" to Json.parseToJsonElement(log))) } }
        compose.onNode(hasText("Контекст")).performScrollTo().performClick()
        compose.waitForText("Обновления разговора")
        compose.onNode(hasText("Обновлять разговор")).performClick()
        compose.waitUntil(15_000) { AssistantContext.entryOf(client.accountSettings.value, key).refreshEnabled != null }
    }

    /** Restart: «Перезапуск…» on the overview restarts the assistant's session and says so. */
    @Test fun restartFromTheOverview() = openSettings {
        compose.onNode(hasText("Перезапуск…")).performScrollTo().performClick()
        compose.waitUntil(15_000) { shows("Готово: ассистент перезапущен и продолжает разговор.") }
    }

    /** In groups (the overview's «В группах»): whom the assistant answers and what it reads in its group with a friend are kept for that group. */
    @Test fun groupsFromTheOverview() = openSettings { a ->
        val key = Assistants.avatarKey(a.session)!!
        val group = runBlocking {
            val karl = HappierClient(boundAccount(relay.url)).apply { loadProfile(); setName("Карл") }
            client.loadProfile()
            client.addFriend(karl.me.value!!.id); karl.addFriend(client.me.value!!.id)
            client.createPeopleGroup("Семья", client.friends()).sessionId.also { gid ->
                client.refreshSession(gid)
                client.updateAccountSettings { TeamProfiles.with(it, key, gid, TeamProfiles.Profile(), System.currentTimeMillis()) }
            }
        }
        compose.onNode(hasText("В группах")).performScrollTo().performClick()
        compose.waitForText("Семья")
        compose.onNode(hasText("Семья")).performClick()
        compose.onNode(hasText("Кому отвечает")).performClick()
        compose.onNode(hasText(groupTitle(TeamProfiles.Answers.Everyone))).performClick()
        compose.onNode(hasText("Готово")).performClick()
        compose.waitUntil(15_000) { TeamProfiles.effective(client.accountSettings.value, key, group).answers == TeamProfiles.Answers.Everyone }
        compose.onNode(hasText("Какие сообщения получает")).performClick()
        compose.onNode(hasText(groupTitle(TeamProfiles.Sees.Recent))).performScrollTo().performClick()
        compose.onNode(hasText("Подтвердить")).performClick()
        compose.waitUntil(15_000) { TeamProfiles.effective(client.accountSettings.value, key, group).sees == TeamProfiles.Sees.Recent }
    }

    /** On-screen presence (the overview's «Помощник на экране»): particles turned over are kept; «Аватар и эмоции» shows the emotions. */
    @Test fun presenceFromTheOverview() = openSettings {
        val prefs = AppRun.app.container.prefs
        val before = prefs.presenceLook.value.particles
        compose.onNode(hasText("Помощник на экране")).performScrollTo().performClick()
        compose.onNode(hasText("Частицы")).performScrollTo().performClick()
        compose.waitUntil(15_000) { prefs.presenceLook.value.particles != before }
        compose.onNode(hasText("Аватар и эмоции")).performScrollTo().performClick()
        compose.waitUntil(15_000) { shows("Сейчас — ") }
    }

    /** Rights in the own chat (the rights page's «Личный чат»): the browser switch is kept, and a chat picked in «Принимать без подтверждения от…» is trusted. */
    @Test fun ownChatRightsFromTheOverview() = openSettings { a ->
        val other = runBlocking { client.createAssistant(a.session.machineId!!, "Лис", "", "claude", null, null, null, Assistants.MemoryMode.Own) {} }
        compose.onNode(hasText("Права и песочница")).performScrollTo().performClick()
        compose.onNode(hasText("Личный чат") and hasClickAction()).performScrollTo().performClick()
        // The cage status lays the computer's windows (the browser row among them) where the notice stood: the switch is clicked once they came.
        compose.waitUntil(30_000) { shows("Папки компьютера") }
        compose.onNode(hasText("Браузер (Claude in Chrome)")).performScrollTo().performClick()
        compose.waitUntil(15_000) { AssistantBrowser.isOn(client.accountSettings.value, Assistants.avatarKey(a.session)!!) }
        compose.onNode(hasText("Принимать без подтверждения от…")).performScrollTo().performClick()
        compose.onNode(hasText("Лис · ассистент")).performClick()
        compose.onNode(hasText("Сохранить")).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Сохранить")).fetchSemanticsNodes().isEmpty() }
        runBlocking { client.refreshAll() }
        assertEquals(listOf(other), PeerHolds.chatTrust(client.sessions.value[a.session.id]).map { it.sessionId })
    }

    /** Rights (the overview's «Права и песочница», «Действия»): a permission mode is kept, full rights only after «Выдать», and the answer mode. */
    @Test fun rightsFromTheOverview() = openSettings { a ->
        compose.onNode(hasText("Права и песочница")).performScrollTo().performClick()
        compose.onNode(hasText("Действия")).performScrollTo().performClick()
        fun mode() = client.sessions.value[a.session.id]?.permissionMode
        compose.onNode(hasText("Только смотрит")).performScrollTo().performClick()
        compose.waitUntil(15_000) { mode() == "read-only" }
        compose.onNode(hasText("Без вопросов")).performScrollTo().performClick()
        assertEquals("read-only", mode())
        compose.onNode(hasText("Выдать")).performClick()
        compose.waitUntil(15_000) { mode() == "bypassPermissions" }
        compose.onNode(hasText(Assistants.AnswerMode.All.title)).performScrollTo().performClick()
        compose.waitUntil(15_000) { Assistants.answerModeOf(client.accountSettings.value, Assistants.avatarKey(a.session)!!) == Assistants.AnswerMode.All }
    }

    /** Sandbox (the overview's «Права и песочница», «Личный чат»): the cage the computer reports shows the folders and windows; a closed window reaches the account settings the computer follows. */
    @Test fun sandboxWindowsFromTheOverview() = openSettings { a ->
        val key = Assistants.avatarKey(a.session)!!
        compose.onNode(hasText("Права и песочница")).performScrollTo().performClick()
        compose.onNode(hasText("Личный чат") and hasClickAction()).performScrollTo().performClick()
        compose.waitUntil(30_000) { shows("Папки компьютера") }
        compose.onNode(hasText("Команды на компьютере")).performScrollTo().performClick()
        compose.waitUntil(15_000) { !AssistantWindows.of(client.accountSettings.value, key).computer }
        runBlocking { client.loadSettings() }
        assertEquals(false, AssistantWindows.of(client.accountSettings.value, key).computer)
    }
}
