/*
 * Draws an empty header row for the section at an index, inside a GroupRow that is given a fixed
 * count of four.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.GroupRow

@Suppress("ktlint:standard:chain-method-continuation", "ktlint:standard:class-signature", "ktlint:standard:indent")
internal class ShelfHeaderContent(private val items: List<Int>) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The item value itself is not used by the row.
    items.get(index)
    // Only the first header gets top padding: index 0 gets 12.dp, and index 1 gets 0.dp.
    GroupRow(index, 4, Modifier.readable().padding(top = if (index == 0) 12.dp else 0.dp)) {
    }
  }
}
