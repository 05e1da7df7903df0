/*
 * Covers two composer behaviours. MarkdownInput.toggle wraps a selection in bold markers and
 * removes them on a second call. On an xxhdpi screen, FormattingBubble's popup menu must sit above
 * the selection, which is checked through the popup window's layout parameters.
 */
package com.zenmerex.app.ui.chat

import android.view.WindowManager
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The composer's format toggles: a selection is wrapped in the format's marker, and the same toggle takes it off again. */
@RunWith(RobolectricTestRunner::class)
class ComposerFormatTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun boldTogglesOnAndOffAroundTheSelectionKeepingEdgeSpaces() {
        // The selection 3..9 starts on the space before "hello".
        val typed = TextFieldValue("say hello there", TextRange(3, 9)) // " hello"
        val bold = MarkdownInput.toggle(typed, MdFormat.Bold)
        assertEquals("say **hello** there", bold.text)
        // The leading space stays outside the markers, and "**" goes in before index 4 and after
        // "hello". The new selection 6..11 then covers exactly "hello" inside the markers.
        assertEquals(TextRange(6, 11), bold.selection)
        val plain = MarkdownInput.toggle(bold, MdFormat.Bold)
        assertEquals("say hello there", plain.text)
    }

    /** On a dense screen the composer's selection menu stands above the selected words, not over them. */
    @Test @Config(qualifiers = "xxhdpi")
    fun selectionMenuStandsAboveTheSelectionOnADenseScreen() {
        val toolbar = FormattingToolbar()
        // The selection rectangle spans y 600 to 660, and only a copy action is supplied.
        toolbar.showMenu(Rect(0f, 600f, 200f, 660f), onCopyRequested = {}, onPasteRequested = null, onCutRequested = null, onSelectAllRequested = null)
        compose.setContent { FormattingBubble(toolbar, {}, formatting = false) }
        val menu = compose.onNode(isPopup()).fetchSemanticsNode()
        val window = (menu.root as ViewRootForTest).view.rootView.layoutParams as WindowManager.LayoutParams
        // The popup's y is the top of its window, so its top plus its height must not go past 600,
        // the top of the selection.
        assertTrue("menu ${window.y}..${window.y + menu.size.height} over the selection at 600", window.y + menu.size.height <= 600)
    }
}
