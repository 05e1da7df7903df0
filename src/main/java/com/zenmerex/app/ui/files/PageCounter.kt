package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText

/** A "page / pages" pill; shows nothing when there is only one page. */
@Composable
fun PageCounter(page: Int, pages: Int, modifier: Modifier = Modifier) {
    if (pages < 2) return
    Surface(
        modifier = modifier.padding(bottom = 16.dp),
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.78f),
        contentColor = MaterialTheme.colorScheme.inverseOnSurface,
    ) {
        // Clamped so a page outside the range still reads sensibly: page 0 of 5 shows 1 / 5.
        val label = "${page.coerceIn(1, pages)} / $pages"
        AppText(label, Modifier.padding(horizontal = 14.dp, vertical = 6.dp), style = MaterialTheme.typography.labelLarge)
    }
}

/** The one-based page under the top of `this`. Looks past the seam where the edge card straddles the viewport. */
fun LazyListState.pageInView(): Int {
    // With no visible items, fall back to the state's index, made one-based.
    val straddle = layoutInfo.visibleItemsInfo.firstOrNull() ?: return firstVisibleItemIndex + 1
    // More than half of the top item scrolled off counts as the next page: with size 800 and
    // offset -401, this gives index + 2.
    return if (-straddle.offset > straddle.size / 2) straddle.index + 2 else straddle.index + 1
}
