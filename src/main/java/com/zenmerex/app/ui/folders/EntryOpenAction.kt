/*
 * A no-argument callback that hands its stored FsEntry to onEntry when invoked.
 */
package com.zenmerex.app.ui.folders

import com.zenmerex.app.core.sync.HappierClient

internal class EntryOpenAction(
    private val onEntry: (HappierClient.FsEntry) -> Unit,
    private val entry: HappierClient.FsEntry,
) : () -> Unit {
    override fun invoke() = onEntry(entry)
}
