/*
 * Keeps, for each row id, the largest seen timestamp reported so far, in an observable Compose
 * map.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SeenUpdater(
    private val seenByRows: SnapshotStateMap<String, Long>,
) : (String, Long) -> Unit {
    /**
     * A missing id counts as 0, so a seenAt of 0 or less is never stored; with 100 stored, 90 is
     * ignored and 120 replaces it.
     */
    override fun invoke(id: String, seenAt: Long) {
        // Значение только растёт: меньшее не перезаписывает большее.
        if ((seenByRows[id] ?: 0L) < seenAt) seenByRows[id] = seenAt
    }
}
