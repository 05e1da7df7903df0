package com.zenmerex.app.ui.chat

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Assert.assertEquals
import org.junit.Test

/** The composer's format toggles: a selection is wrapped in the format's marker, and the same toggle takes it off again. */
class ComposerFormatTest {
    @Test
    fun boldTogglesOnAndOffAroundTheSelectionKeepingEdgeSpaces() {
        val typed = TextFieldValue("say hello there", TextRange(3, 9)) // " hello"
        val bold = MarkdownInput.toggle(typed, MdFormat.Bold)
        assertEquals("say **hello** there", bold.text)
        assertEquals(TextRange(6, 11), bold.selection)
        val plain = MarkdownInput.toggle(bold, MdFormat.Bold)
        assertEquals("say hello there", plain.text)
    }
}
