package com.zenmerex.app.ui.movies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zenmerex.app.ui.common.GroupRow

/** Grouped row of a fixed group of three with fixed content. */
fun ItemsIndexedItemC(
    items: List<Any?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    items[index] as Number
    GroupRow(index = index, count = 3, modifier = Modifier.readable(), content = {})
}
