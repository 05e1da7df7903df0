/*
 * Renders the emoji panel on its own and searches the catalog by a word. It taps the heart that
 * comes up, checks that the pick callback received it, then clears the search to find the recent
 * section.
 */
package com.zenmerex.app.ui.emoji

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The emoji picker: a word finds the emoji from the app's catalog, a tap gives it, and it then stands among the recent ones. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class EmojiPickerTest {
    @get:Rule val compose = createComposeRule()

    @Test fun searchPickAndRecent() {
        val picked = mutableListOf<String>()
        val state = EmojiKeyboardState(null, true)
        compose.setContent { EmojiPanel(state, { picked += it }, null) }
        // Waits until a node described as Смайлики и эмоции is present before typing into the
        // search field.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescriptionOf("Смайлики и эмоции") }
        compose.onNode(hasSetTextAction()).performTextInput("красное")
        compose.onNodeWithText("❤️").performClick()
        assertEquals(listOf("❤️"), picked)
        // With the search cleared the panel shows its sections again, and the tapped emoji has
        // made the recent section appear.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNodeWithContentDescription("Недавние").assertExists()
    }

    /**
     * True when any node carries the description; the nodes are fetched anew on each waitUntil
     * check.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithContentDescriptionOf(label: String) =
        onAllNodes(androidx.compose.ui.test.hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty()
}
