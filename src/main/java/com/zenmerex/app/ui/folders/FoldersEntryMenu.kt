/*
 * Decides what tapping a folder entry does, builds the dropdown items for one entry, and lays the
 * entries out in a lazy grid. Nothing is kept here: every action writes into a MutableState or
 * list that the caller owns and passes in. A tap either calls openFolder, setEditPath,
 * setImageViewer or setFileTarget, and each menu item calls close before doing its own work. The
 * grid places a full-width chats block once, before or after the entry tiles.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.files.FileTarget

/* Open a folder or start the right editor/viewer actions for one file entry. */
private fun onEntryClick(
  entries: List<HappierClient.FsEntry>,
  pathState: MutableState<String>,
  pathHistory: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
  editPathState: MutableState<String?>,
  folderState: MutableState<String?>,
  pickerState: MutableState<Pair<List<FileTarget>, Int>?>,
  fileTargetState: MutableState<FileTarget?>,
  e: HappierClient.FsEntry,
) {
  // The checks run in order: directory, then editable name, then image, then any other file. So an
  // entry whose name passes Folders.isEditable goes to the editor even if MediaRefs would call it
  // an image.
  if (e.isDir) openFolder(pathState, pathHistory, e.path)
  else if (Folders.isEditable(e.name)) setEditPath(editPathState, e.path)
  else if (MediaRefs.kind(e.name) == FileKind.Image) {
    /* Tapping an image opens the viewer over all images of the folder, starting at the tapped one. */
    val images = entries.filter { !it.isDir && MediaRefs.kind(it.name) == FileKind.Image }
    // currentFolder(folderState) must be non-null when an image or plain file is tapped, or the !!
    // throws. Every target gets the same folder, and null is passed as the third argument.
    val targets = images.map { f -> FileTarget(currentFolder(folderState)!!, f.path, null, f.name, f.size) }
    // Finds the index by path. For images [a, b, c] with b tapped, i is 1. If no path matches,
    // indexOfFirst gives -1 and the coercion turns it into 0, the first image.
    val i = targets.indexOfFirst { it.path == e.path }.coerceAtLeast(0)
    // The viewer state gets the list and the start index together as one Pair.
    setImageViewer(pickerState, targets to i)
  }
  else setFileTarget(fileTargetState, FileTarget(currentFolder(folderState)!!, e.path, null, e.name, e.size))
}

/* The dropdown menu items for one entry. */
@androidx.compose.runtime.Composable
private fun EntryMenu(
  onAction: (parentPath: String, path: String) -> Unit,
  pathState: MutableState<String?>,
  manager: ClipboardManager,
  fileTargetState: MutableState<FileTarget?>,
  selectedEntryState: MutableState<HappierClient.FsEntry?>,
  deletingEntryState: MutableState<HappierClient.FsEntry?>,
  e: HappierClient.FsEntry,
  close: () -> Unit,
) {
  // Only directories get Open. It passes the current folder as the parent path and the entry's
  // path to onAction.
  if (e.isDir) DropdownMenuItem({ Text("Open") }, { close(); onAction(currentFolder(pathState)!!, e.path) }, trailingIcon = { Icon(Icons.Default.ArrowForward, null) })
  // View is shown only for files that pass Folders.isEditable, so images get no View item here.
  if (!e.isDir && Folders.isEditable(e.name)) DropdownMenuItem({ Text("View") }, { close(); setFileTarget(fileTargetState, FileTarget(currentFolder(pathState)!!, e.path, null, e.name, e.size)) }, trailingIcon = { Icon(Icons.Default.Search, null) })
  // Copy path, Details and Delete appear for every entry, folders included.
  DropdownMenuItem({ Text("Copy path") }, { close(); manager.setText(AnnotatedString(e.path)) }, trailingIcon = { Icon(Icons.Default.Share, null) })
  DropdownMenuItem({ Text("Details") }, { close(); setDetailsEntry(selectedEntryState, e) }, trailingIcon = { Icon(Icons.Default.Info, null) })
  DropdownMenuItem({ Text("Delete") }, { close(); setDeletingEntry(deletingEntryState, e) }, trailingIcon = { Icon(Icons.Default.Delete, null) })
}

/* The folder's entries as a grid, with the chats block as a full-span item before or after them. */
private fun androidx.compose.foundation.lazy.grid.LazyGridScope.entryGrid(
  chatsAtEnd: Boolean,
  entries: List<HappierClient.FsEntry>,
  chatsContent: @androidx.compose.runtime.Composable () -> Unit,
  onEntryTap: (HappierClient.FsEntry) -> Unit,
  onEntryLongPress: (HappierClient.FsEntry) -> Unit,
  entryMenu: @androidx.compose.runtime.Composable (HappierClient.FsEntry, () -> Unit) -> Unit,
) {
  // Exactly one of the two branches runs, so the "chats" key appears once in the grid.
  if (!chatsAtEnd) {
    item(key = "chats", span = { GridItemSpan(maxLineSpan) }) { chatsContent() }
  }
  /* One item per entry, keyed by its path. */
  items(entries, key = { it.path }) { entry ->
    EntryTile(entry, onClick = { onEntryTap(entry) }, onLongClick = { onEntryLongPress(entry) }, menu = { close -> entryMenu(entry, close) })
  }
  // When chatsAtEnd is true, the chats block follows the last entry tile and spans the full row.
  if (chatsAtEnd) {
    item(key = "chats", span = { GridItemSpan(maxLineSpan) }) { chatsContent() }
  }
}
