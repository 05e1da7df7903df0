/*
 * Draws one lazy-list row: the item at index i is cast to an FsEntry, and FoldersRowContent draws
 * it inside GroupRow, which gets the index and the size of shown.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.GroupRow

/** Строка списка, строки группируются через [GroupRow]. */
private class FoldersListItem(
  private val items: List<Any?>,
  private val shown: List<Any?>,
  private val activity: (HappierClient.FsEntry) -> StatusView?,
  private val onEntry: (HappierClient.FsEntry) -> Unit,
  private val entryMenu: @Composable (HappierClient.FsEntry, () -> Unit) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, i: Int) {
    val e = items[i] as HappierClient.FsEntry
    // GroupRow takes its count from shown, while the entry comes from items.
    GroupRow(i, shown.size) { FoldersRowContent(e, activity, onEntry, entryMenu) }
  }
}
