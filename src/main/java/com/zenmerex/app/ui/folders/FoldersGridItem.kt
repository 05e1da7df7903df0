/*
 * Draws one grid cell: the entry at index i gets its status from activity and is passed to
 * EntryTile with a remembered click lambda and the entry menu.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.sync.HappierClient

/** Плитка грида; status записи — через [activity]. */
private class FoldersGridItem(
  private val items: List<Any?>,
  private val activity: (HappierClient.FsEntry) -> StatusView?,
  private val onEntry: (HappierClient.FsEntry) -> Unit,
  private val entryMenu: @Composable (HappierClient.FsEntry, () -> Unit) -> Unit,
) : @Composable LazyGridItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyGridItemScope, i: Int) {
    val e = items[i] as HappierClient.FsEntry
    val status = activity(e)
    // Keyed on onEntry and e, so the lambda is rebuilt only when either changes.
    val onEntryI = remember(onEntry, e) { { onEntry(e) } }
    EntryTile(e, status, onEntryI, entryMenu)
  }
}
