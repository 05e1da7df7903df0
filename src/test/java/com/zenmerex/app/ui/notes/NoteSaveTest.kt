package com.zenmerex.app.ui.notes

import androidx.compose.runtime.mutableStateOf
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Saving a note page: what was typed is laid onto the note as stored by then (3-way merge with the note the page opened on). */
class NoteSaveTest {
    @Test fun typingKeepsAChangeMadeElsewhere() {
        val opened = PlanItem.made(PlanType.Note, "Покупки", "молоко")
        // While the page was open, another device pinned the note and moved it into a folder.
        var stored = opened.copy(pinned = true, folder = "f-home", updatedAt = opened.updatedAt + 1)
        val actions = NoteActions(
            { id, change -> if (id == stored.id) stored = change(stored) }, {}, { _, _ -> }, {}, {}, {}, {}, {},
        )
        val draft = NoteDraft("молоко\nхлеб")
        val title = mutableStateOf("Покупки")
        val page = mutableStateOf<PlanItem?>(opened)
        val added = mutableStateOf<List<PeopleFiles.Ref>>(emptyList())

        assertTrue(isDirty(title, draft, page, added))
        commit(opened.id, opened.folder, actions, title, draft, page, added, mutableStateOf(stored))

        assertEquals("молоко\nхлеб", stored.text)
        assertEquals(true, stored.pinned)
        assertEquals("f-home", stored.folder)
        // The page now shows what it saved, so nothing is left to keep.
        assertEquals(false, isDirty(title, draft, page, added))
    }
}
