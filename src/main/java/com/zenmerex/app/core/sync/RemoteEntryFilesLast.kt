/*
 * Puts folders before files: negating folder makes a folder compare as false, which sorts before
 * true.
 */
package com.zenmerex.app.core.sync

import kotlin.comparisons.compareValues

internal class RemoteEntryFilesLast : Comparator<HappierClient.RemoteEntry> {
    override fun compare(a: HappierClient.RemoteEntry, b: HappierClient.RemoteEntry) = compareValues(!a.folder, !b.folder)
}
