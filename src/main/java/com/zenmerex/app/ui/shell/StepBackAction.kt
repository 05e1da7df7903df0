/*
 * Wraps stepBack as a no-argument callback for UI that needs a plain function. It calls stepBack
 * with the same argument order the collector's Back command uses. Each invocation moves through
 * the shared past and ahead stacks and updates the navigation states it was built with.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class StepBackAction(
    private val past: SnapshotStateList<Place>,
    private val ahead: SnapshotStateList<Place>,
    private val here: MutableState<Place>,
    private val travelling: MutableState<Boolean>,
    private val railPlace: MutableState<String>,
    private val screen: MutableState<Screen>,
    private val currentKey: MutableState<String>,
    private val space: MutableState<Space>,
    private val peopleKey: MutableState<String?>,
    private val assistantKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        stepBack(past, ahead, here, travelling, railPlace, screen, currentKey, space, peopleKey, assistantKey)
    }
}
