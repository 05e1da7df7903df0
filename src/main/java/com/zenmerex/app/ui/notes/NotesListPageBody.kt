package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.common.PageList
import com.zenmerex.app.ui.people.PeoplePicker
import java.time.LocalDate

// This file holds part of the NotesScreen declarations: the dropdown menu items,
// the rename and select actions, and the notes list builder. Members used here
// but declared in other parts:
//   private fun setMenuOpen(state: MutableState<Boolean>, open: Boolean)
//   private fun setDialogOpen(state: MutableState<Boolean>, open: Boolean)
//   private fun newNote(titleState: MutableState<String>, folderState: MutableState<String>, textState: MutableState<String>)
//   private fun setNaming(state: MutableState<Naming>, naming: Naming)
//   private fun setSelectedItem(state: MutableState<PlanItem>, item: PlanItem)
//   by name only: buildNotesList

// ── screen ─────────────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.dropdownItems(
    titleState: MutableState<String?>,
    folderState: MutableState<String?>,
    textState: MutableState<String?>,
    item: PlanItem?,
    picker: PeoplePicker,
    menuOpen: MutableState<Boolean>,
    namingState: MutableState<Naming?>,
) {
    // Each menu action closes the menu before starting its work, so the menu does not stay open
    // behind the prompt or picker that follows.
    DropdownMenuItem(text = { Text("New draft") }, onClick = {
        setMenuOpen(menuOpen, false); newNote(folderState, titleState, textState)
    }, leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) })
    // Folders can only be created at the root
    if (item == null) {
        // The parent passed here is null because this branch runs only when no item is open, so
        // the new folder is made at the root.
        DropdownMenuItem(text = { Text("New folder") }, onClick = {
            setMenuOpen(menuOpen, false); setNaming(namingState, Naming.NewFolder(null))
        }, leadingIcon = { Icon(Icons.Default.CreateNewFolder, contentDescription = null) })
    }
    DropdownMenuItem(text = { Text("Add files") }, onClick = {
        setMenuOpen(menuOpen, false); picker.pickFiles()
    }, leadingIcon = { Icon(Icons.Default.AttachFile, contentDescription = null) })
}

/**
 * Closes the item dialog, then opens the rename prompt for this same item.
 */
internal fun renameAction(item: PlanItem, dialogState: MutableState<Boolean>, namingState: MutableState<Naming?>) {
    setDialogOpen(dialogState, false)
    setNaming(namingState, Naming.Rename(item))
}

/**
 * Closes the item dialog and makes this item the selected one.
 */
internal fun selectAction(item: PlanItem, dialogState: MutableState<Boolean>, selectedState: MutableState<PlanItem?>) {
    setDialogOpen(dialogState, false)
    setSelectedItem(selectedState, item)
}

/** The list pane's rows (search, states, folders, pinned and other notes, hints) in a page list. */
@Composable
internal fun ListPageBody(
    listState: LazyListState,
    item: PlanItem?,
    list: List<Notes.Folder>,
    expanded: Boolean,
    filterState: MutableState<String>,
    sortState: State<Boolean>,
    menuState: MutableState<String?>,
    selectedState: MutableState<String?>,
    searchState: MutableState<String?>,
    shelf: Notes.Shelf,
    picker: PeoplePicker,
    date: LocalDate?,
    map: Map<String, PlanItem>,
    countState: State<Int>,
    selectionMode: Boolean,
    putting: MutableState<List<String>>,
    notice: MutableState<String?>,
    pickerState: MutableState<PlanItem?>,
) = PageList(modifier = Modifier.fillMaxSize(), state = listState) {
    // The PageList scope is the receiver, so listPageContent adds its rows to this list.
    listPageContent(item, expanded, shelf, list, filterState, sortState, menuState, selectedState, searchState, selectionMode, picker, date ?: LocalDate.now(), map, putting, notice, countState, pickerState)
}

// The menu's state writes.
private fun setMenuOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun setDialogOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun setNaming(state: MutableState<Naming?>, naming: Naming?) { state.value = naming }

private fun setSelectedItem(state: MutableState<PlanItem?>, item: PlanItem?) { state.value = item }

/** Opens the editor on a new note: it goes into the folder shown now, and a fresh id keeps two unsaved notes apart. */
internal fun newNote(folderState: MutableState<String?>, titleState: MutableState<String?>, textState: MutableState<String?>) {
    titleState.value = folderState.value
    textState.value = "new:" + java.util.UUID.randomUUID()
}
