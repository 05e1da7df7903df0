/*
 * A composable lambda that draws one FsEntry through EntryRow, supplying its StatusView from
 * activity, an open action and the entryMenu slot.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.sync.HappierClient

internal class EntryRowContent(
    private val entry: HappierClient.FsEntry,
    private val activity: (HappierClient.FsEntry) -> StatusView,
    private val onEntry: (HappierClient.FsEntry) -> Unit,
    private val entryMenu: @Composable (HappierClient.FsEntry, () -> Unit) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        EntryRow(
            entry,
            activity(entry),
            remember(onEntry, entry) { EntryOpenActionRow(onEntry, entry) },
            entryMenu,
        )
    }
}
