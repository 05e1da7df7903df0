/*
 * Checks settings search two ways. Results of SettingsIndex.search are rendered by
 * SettingsSearchResults, and tapping one hands its entry to onOpen; the entry's App target must
 * then name an existing Page and sub-section. SettingsIndex.search is also called directly to rank
 * a keyword match, and a query that matches nothing must render the hint.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.core.settings.SettingsIndex
import com.zenmerex.app.ui.common.SettingsSearchResults
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsSearchTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun searchingForTheThemeOpensTheAppearanceThemeSection() {
        // Set only inside onOpen, so it stays null if the click never reaches an entry, and the !!
        // below then fails the test.
        var opened: SettingsIndex.Entry? = null
        compose.setContent {
            SettingsSearchResults(SettingsIndex.search(settingsEntries, "тем"), onOpen = { opened = it })
        }
        compose.onNodeWithText("Тема").performClick()
        val target = opened!!.target as SettingsIndex.Target.App
        // page and sub are strings, and valueOf throws if they name no constant, so these asserts
        // also prove the strings map onto the enums.
        assertEquals(Page.Appearance, Page.valueOf(target.page))
        assertEquals(AppearanceSub.Theme, AppearanceSub.valueOf(target.sub!!))
    }

    @Test
    fun aKeywordFindsTheRowAndAnUnknownWordShowsTheHint() {
        // The word "anthropic" is not in the title, so this row can come first only through a
        // match beyond its title.
        assertEquals("Добавить ключ API", SettingsIndex.search(settingsEntries, "ключ anthropic").first().title)
        compose.setContent { SettingsSearchResults(SettingsIndex.search(settingsEntries, "жираф"), onOpen = {}) }
        compose.onNodeWithText("Ничего не нашлось", substring = true).assertExists()
    }
}
