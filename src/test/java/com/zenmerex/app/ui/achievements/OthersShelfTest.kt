package com.zenmerex.app.ui.achievements

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.achievements.AchievementCatalog
import com.zenmerex.app.core.achievements.Earned
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Another person's shelf from the app's start: People → their chat → «Профиль» shows what they earned and published. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OthersShelfTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createAndroidComposeRule<MainActivity>()
    private val tmp = TemporaryFolder()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(AppRun.withStartup(compose))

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
