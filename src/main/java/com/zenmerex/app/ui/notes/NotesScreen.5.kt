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
private fun ColumnScope.dropdownItems(
    titleState: MutableState<String>,
    folderState: MutableState<String>,
    textState: MutableState<String>,
    item: PlanItem?,
    picker: PeoplePicker,
    menuOpen: MutableState<Boolean>,
    namingState: MutableState<Naming>,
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
private fun renameAction(item: PlanItem, dialogState: MutableState<Boolean>, namingState: MutableState<Naming>) {
    setDialogOpen(dialogState, false)
    setNaming(namingState, Naming.Rename(item))
}

/**
 * Closes the item dialog and makes this item the selected one.
 */
private fun selectAction(item: PlanItem, dialogState: MutableState<Boolean>, selectedState: MutableState<PlanItem>) {
    setDialogOpen(dialogState, false)
    setSelectedItem(selectedState, item)
}

@Composable
private fun notesList(
    listState: LazyListState,
    item: PlanItem,
    list: List<PlanItem>,
    expanded: Boolean,
    filterState: MutableState<FileFilter?>,
    sortState: State<FileSort>,
    menuState: MutableState<PlanItem?>,
    selectedState: MutableState<PlanItem?>,
    searchState: MutableState<String?>,
    shelf: Notes.Shelf,
    selectionMode: Boolean,
    picker: PeoplePicker,
    date: LocalDate,
    map: Map<String, DocKeep>,
    dialogState: MutableState<Boolean>,
    renameState: MutableState<String?>,
    countState: State<Int>,
    pickerState: MutableState<Boolean>,
) = PageList(modifier = Modifier.fillMaxSize(), listState = listState) {
    // The PageList scope is passed as the last argument so that buildNotesList adds its rows to
    // this list. Every other argument is passed by position, so the order must match
    // buildNotesList's parameters.
    buildNotesList(item, list, expanded, filterState, sortState, menuState, selectedState, searchState, shelf, selectionMode, picker, date, map, dialogState, renameState, countState, pickerState, this)
}
