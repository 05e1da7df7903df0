/*
 * Renders entry i of a lazy list as one note row: the entry is cast to a plan item, a folder title
 * is found for it when needed, and both are handed to a group row sized by the shelf's rest.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.common.GroupRow
import java.time.LocalDate

/** A note of the shelf's rest as a grouped row; while searching outside a
 *  folder it also names the folder the note belongs to. */
private class ItemsFolderContent(
    private val items: List<Any?>,
    private val searching: Boolean,
    private val folder: PlanItem?,
    private val folders: Map<String, PlanItem>,
    private val shelf: Notes.Shelf,
    private val today: LocalDate,
    private val chosen: String,
    private val openId: MutableState<String?>,
    private val viewing: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Every entry must be a PlanItem; any other entry, null included, makes this cast throw.
        val note = items[i] as PlanItem
        // When not searching, or inside an open folder, context stays null, as it does for a note
        // with no folder found.
        val context = if (searching && folder == null) {
            Notes.folderOf(note, folders)?.title
        } else null
        GroupRow(
            index = i,
            size = shelf.rest.size,
            content = NotesGroupContent(
                note, today, chosen, context, openId, viewing,
            ),
        )
    }
}
