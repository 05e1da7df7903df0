/*
 * Binds one FsEntry to onEntry so a row receives a plain () -> Unit action.
 */
package com.zenmerex.app.ui.folders

import com.zenmerex.app.core.sync.HappierClient

internal class EntryOpenActionRow(
    private val onEntry: (HappierClient.FsEntry) -> Unit,
    private val entry: HappierClient.FsEntry,
) : () -> Unit {
    override fun invoke() = onEntry(entry)
}
