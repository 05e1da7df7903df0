/*
 * Captures one place stack and exposes the home step on it as a () -> Unit value.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Reference to GamesScreenBody's home step. */
    internal class GamesHomeRef12b(
    private val stack: SnapshotStateList<GamesPlace>,
) : () -> Unit {
    override fun invoke() {
        GamesScreenBodyHome(stack)
    }
}
