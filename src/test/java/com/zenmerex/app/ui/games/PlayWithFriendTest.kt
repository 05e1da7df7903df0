package com.zenmerex.app.ui.games

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.noBanner
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.people.PeopleOutbox
import com.zenmerex.app.ui.people.boundAccount
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A game against a friend from the app's start: the friend's profile, «Сыграть», a game in the sheet, and the table's lobby with the friend asked. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlayWithFriendTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createAndroidComposeRule<MainActivity>()
    private val tmp = TemporaryFolder()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(AppRun.withStartup(compose))

    private lateinit var bob: HappierClient

    @After fun release() = PeopleOutbox.release(bob)

    /** Signs Bob in with Karl, a friend who wrote to him; gives Karl. */
    private fun bobWithKarl(): HappierClient {
        AppRun.signedIn(relay.url)
        bob = AppRun.app.container.client.value!!
        return runBlocking {
            HappierClient(boundAccount(relay.url), tmp.newFolder(), tmp.newFolder()).also { k ->
                k.loadProfile(); k.setName("Карл")
                bob.loadProfile(); bob.addFriend(k.me.value!!.id); k.addFriend(bob.me.value!!.id)
                val sid = k.peopleChat(k.friends().first())
                k.sendPeopleMessage(sid, bob.me.value!!.id, "Партию?", null, emptyList(), null, null)
                bob.refreshSession(sid)
            }
        }
    }

    /** Karl's chat, its profile's «Сыграть» and «Дурак» in the sheet. */
    private fun playDurakWithKarl() {
        compose.waitForText("Карл")
        compose.tap(hasText("Карл"))
        // The chat's composer is up and the banner of Karl's message has left the top.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Прикрепить")).fetchSemanticsNodes().isNotEmpty() }
        compose.noBanner()
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Профиль").performClick()
        compose.waitForText("Сыграть")
        compose.onNodeWithText("Сыграть").performClick()
        compose.waitForText("Дурак")
        compose.onNodeWithText("Дурак").performClick()
        // The shell turns to Games, where the new table's lobby waits to be started.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Начать")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun friendsProfileOpensATableLobbyWithTheFriend() {
        val karl = bobWithKarl()
        compose.waitForText("Работа")
        compose.onNodeWithContentDescription("Люди").performClick()
        playDurakWithKarl()
        val table = bob.allTables.value.values.single()
        assertEquals(TableRules.Kind.Durak, table.kind)
        assertEquals(karl.me.value!!.id, runBlocking { TablePlay.tableNow(bob, table.id) }!!.seats[1].person)
    }

    /** On a wide screen the table's lobby opens in the focused pane, where Karl's chat was. */
    @Config(qualifiers = "w1280dp-h800dp")
    @Test fun onAWideScreenTheLobbyOpensInThePane() {
        bobWithKarl()
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Вкладка 1")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("Люди")).onFirst().performClick()
        playDurakWithKarl()
    }
}
