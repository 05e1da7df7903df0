package com.zenmerex.app.ui.achievements

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.achievements.AchievementCatalog
import com.zenmerex.app.core.achievements.Earned
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.shell.Space
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Achievements from the app's start: one's own earned badge and its share card; another person's shelf. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AchievementsFromStartTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createAndroidComposeRule<MainActivity>()
    private val tmp = TemporaryFolder()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(AppRun.withStartup(compose))

    /** A first assistant earns «Знакомство»; Settings → «Достижения» → its card → «Поделиться» hands its picture (drawn on a real canvas: native graphics) to the share sheet, which shows it as a file to send. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun earnedBadgeShared() {
        val client = firstAssistant()
        AppRun.until { client.achievements.state.value.earned["first-assistant"] }
        compose.tap(hasContentDescription(Space.Apps.label, substring = true) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab), scroll = false)
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.tap(hasText("Достижения") and hasClickAction())
        compose.tap(hasContentDescription("Знакомство, ", substring = true))
        compose.tap(hasText("Поделиться"), scroll = false)
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Знакомство.jpg", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A newly earned badge pops up over the shell as a toast; a tap on it asks for its card, which Settings then opens. */
    @Test fun newBadgeToastOpensItsCard() {
        firstAssistant()
        compose.tap(hasContentDescription("Новое достижение: Знакомство"), scroll = false)
        compose.tap(hasContentDescription(Space.Apps.label, substring = true) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab), scroll = false)
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.waitForText("Поделиться")
    }

    /** On a wide screen a badge's «Сыграть партию» (Settings → «Достижения» → its card) opens Games in the focused pane, where Settings was. */
    @Config(qualifiers = "w1280dp-h800dp")
    @Test fun onAWideScreenABadgesPlaceOpensInThePane() {
        AppRun.signedIn(relay.url)
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Вкладка 1")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("Настройки")).onFirst().performClick()
        compose.tap(hasText("Достижения") and hasClickAction())
        compose.tap(hasContentDescription("Первый ход, ", substring = true))
        compose.tap(hasText("Сыграть партию"), scroll = false)
        compose.waitForText("Новая партия")
    }

    /** Signs in with the computer stand-in and makes a first assistant on it, which earns «Знакомство». */
    private fun firstAssistant(): HappierClient {
        AppRun.signedInWithChat(relay.url)
        val client = AppRun.app.container.client.value!!
        val machine = AppRun.until { client.machines.value.keys.firstOrNull() }
        runBlocking { client.createAssistant(machine, "Луна", "", "claude", null, null, null, Assistants.MemoryMode.Own) {} }
        return client
    }

    /** Another person's shelf: People → his chat → «Профиль» shows what he earned and published; «Достижения» opens it. */
    @Test fun karlsShelfOnHisProfile() {
        AppRun.signedIn(relay.url)
        val bob = AppRun.app.container.client.value!!
        runBlocking {
            val karl = HappierClient(AuthService.createAccount(relay.url, null).first, tmp.newFolder(), tmp.newFolder()).also { it.loadProfile(); it.setName("Карл") }
            karl.publishAchievements(listOf(Earned(AchievementCatalog.all.first().id, System.currentTimeMillis())))
            bob.loadProfile(); bob.setName("Боб")
            bob.addFriend(karl.me.value!!.id); karl.addFriend(bob.me.value!!.id)
            karl.peopleChat(karl.friends().first()).also {
                karl.sendPeopleMessage(it, bob.me.value!!.id, "Смотри, что у меня", null, emptyList(), null, null)
                bob.refreshSession(it)
            }
        }
        compose.waitForText("Работа")
        compose.onNodeWithContentDescription("Люди").performClick()
        compose.tap(hasText("Карл") and hasClickAction(), scroll = false)
        compose.waitForText("Смотри, что у меня")
        compose.onNodeWithContentDescription("Действия").performSemanticsAction(SemanticsActions.OnClick)
        compose.tap(hasText("Профиль"), scroll = false)
        compose.tap(hasText("Достижения") and hasClickAction())
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Достижения Карл", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
