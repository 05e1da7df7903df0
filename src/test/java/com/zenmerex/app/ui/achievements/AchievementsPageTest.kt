/*
 * Renders AchievementsPage in a scrolling column with the client of OnlineComputerRule, waits for
 * every AchievementGroup title to show, then clicks «Видно в профиле» twice and checks that the
 * client's achievementsVisible flow turns false and then true again.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zenmerex.app.core.achievements.AchievementGroup
import com.zenmerex.app.core.memory.OnlineComputerRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The achievements page against the relay stand-in: the catalog's groups with their counts; "Видно в профиле" hides the shelf from others and shows it again. */
@RunWith(RobolectricTestRunner::class)
class AchievementsPageTest {
    /**
     * Order 0 makes this rule the outer one, so the signed-in client and its computer exist before
     * the compose rule sets content and stay until it is torn down.
     */
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun catalogAndVisibility() {
        val c = online.client
        // The vertical scroll gives the page a scrollable parent, which performScrollTo on the
        // switch below the groups needs.
        compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { AchievementsPage(c) } }
        for (group in AchievementGroup.entries) {
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(group.title)).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.onNodeWithText("Видно в профиле").performScrollTo().performClick()
        // The wait reads the client's flag, not the screen, so it passes only once the click has
        // reached the client.
        compose.waitUntil(10_000) { !c.achievementsVisible.value }
        compose.onNodeWithText("Видно в профиле").performClick()
        compose.waitUntil(10_000) { c.achievementsVisible.value }
    }
}
