/*
 * Builds parts of a folder entry's menu: one composable passes an entry and a close action to a
 * caller-supplied item renderer, and another shows muted hint text.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient.FsEntry
import com.zenmerex.app.ui.common.AppText

/**
 * Closing the menu works only through menuExpandedState: the close action writes false into it,
 * and the item renderer gets that action and decides when to call it.
 */
@Composable
private fun ColumnScope.EntryRowMenuContent(
    renderEntryMenuItems: @Composable (FsEntry, () -> Unit) -> Unit,
    entry: FsEntry,
    menuExpandedState: MutableState<Boolean>,
) {
    // Remember the dismiss lambda so it isn't recreated on every recomposition.
    val dismiss = remember {
        { menuExpandedState.value = false }
    }
    renderEntryMenuItems(entry, dismiss)
}

/**
 * The 24dp padding applies on every side, and the color and type style come from the current
 * MaterialTheme, so the hint follows theme changes.
 */
@Composable private fun Hint(t: String) = AppText(t, Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
