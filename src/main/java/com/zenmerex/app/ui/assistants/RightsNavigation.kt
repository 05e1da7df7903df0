package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.mutableStateOf

/**
 * The view stack of the rights panel: [open] pushes the current screen,
 * [back] returns to the previous one, [reset] goes back Home.
 */
class RightsNavigation(initial: RightsDestination = RightsDestination.Home) {
    /**
     * Only the destination is Compose state, so screens redraw when it changes. History is plain
     * and not observed.
     */
    private val destinationState = mutableStateOf(initial)
    private var history: List<RightsDestination> = emptyList()

    var destination: RightsDestination
        get() = destinationState.value
        private set(value) { destinationState.value = value }

    fun open(next: RightsDestination) {
        // Reopening the shown screen adds no history entry, so a single back always leaves it.
        if (destination == next) return
        history = history + destination
        destination = next
    }

    fun back(): Boolean {
        // With no history, the screen stays and false is returned, leaving the back press to the
        // caller.
        val previous = history.lastOrNull() ?: return false
        destination = previous
        history = history.dropLast(1)
        return true
    }

    fun reset() {
        history = emptyList()
        destination = RightsDestination.Home
    }
}
