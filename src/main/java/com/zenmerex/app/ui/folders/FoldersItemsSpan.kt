/*
 * Adapts a per-item span function to the index-based form a lazy grid asks for, using the item at
 * index i.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class FoldersItemsSpan(
  private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
  private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(s: LazyGridItemSpanScope, i: Int): GridItemSpan = s.span(items[i])
}
