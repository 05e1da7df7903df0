package com.zenmerex.app.ui.settings

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.ui.shell.Space
import com.zenmerex.stubs.relay.RelayStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings pages as the user reaches them on a phone: Apps → Settings → a page of the root list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsFromStartTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    private fun open(page: String) {
        compose.onAllNodes(hasText(page) and hasClickAction()).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun settings(scenario: ActivityScenario<MainActivity>) = scenario.also {
        compose.waitForText("Работа")
        compose.onNode(hasContentDescription(Space.Apps.label, substring = true) and
            SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.waitForText("Премиум")
    }

    /** The premium page stays unpaid (the relay says so); back in the list, the AI accounts page shows its empty limits. */
    @Test fun premiumStaysUnpaidAndAccountsShowTheirLimits() {
        AppRun.signedIn(relay.url)
        settings(ActivityScenario.launch(MainActivity::class.java)).use { scenario ->
            open("Премиум")
            compose.waitForText("Эмодзи-статус, группы ассистентов, стикеры и другое — скоро")
            compose.onNodeWithText("Подписки людей").assertDoesNotExist()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            open("Аккаунты ИИ")
            compose.waitForText("Ещё ни одного ответа. Включите в «Компьютерах» лимиты у хотя бы одной машины — или занесите подписку вручную.")
        }
    }

    /** The profile card opens the profile page; the limits tile opens the limits page, the assistants tile the Assistants space. */
    @Test fun profileCardAndHomeTiles() {
        AppRun.signedIn(relay.url)
        settings(ActivityScenario.launch(MainActivity::class.java)).use { scenario ->
            open("Аккаунт и устройства")
            compose.waitForText("Удалить аккаунт")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            open("Подписки и лимиты")
            compose.waitForText("Лимиты и расход")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            open("Ассистенты")
            compose.waitForText("Новый ассистент")
        }
    }

    /** "Что нового" shows the bundled history: the installed version marked and its notes drawn as markdown (the update site stays unreachable). */
    @Test fun changelogShowsTheInstalledVersion() {
        AppRun.signedIn(relay.url)
        settings(ActivityScenario.launch(MainActivity::class.java)).use {
            open("Что нового")
            compose.waitForText("Установлена")
            compose.waitUntil(20_000) {
                compose.onAllNodes(hasText("Первая сборка приложения", substring = true), useUnmergedTree = true)
                    .fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Обновить").assertDoesNotExist()
        }
    }

    /** A bug report typed on its page goes to the relay's report receiver and comes back numbered. */
    @Test fun bugReportIsSent() {
        AppRun.signedIn(relay.url)
        settings(ActivityScenario.launch(MainActivity::class.java)).use {
            open("Сообщить о проблеме")
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Уведомления не приходят")
            // The app log stays home: its scrubbing patterns are blanked in the first commit.
            compose.onNodeWithText("Журнал приложения").performClick()
            open("Отправить")
            compose.waitForText("Отчёт #1 принят. Спасибо!")
            val stored = RelayStandIn.current!!.store.reports.single()
            assertTrue("Уведомления не приходят" in stored["form"].toString())
            assertEquals("true", stored["submitted"].toString())
        }
    }
}
