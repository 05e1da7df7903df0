package com.zenmerex.app.ui.achievements

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.achievements.Earned

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Shows newly earned achievements as a toast once [talking] no longer holds. */
class ToastHostCollector(
    private val talking: () -> Boolean,
    private val shown: MutableState<List<Earned>?>,
) : FlowCollector<List<Earned>> {
    override suspend fun emit(value: List<Earned>) {
        // Achievements whose ref is registered in AchievementQuiet are never toasted.
        val quiet = value.filter { it.ref?.let { ref -> ref in AchievementQuiet.refs.value } != true }
        if (quiet.isEmpty()) return
        // Polls once a second, and emit suspends meanwhile, so the next list waits until this one
        // is shown.
        while (talking()) delay(1_000)
        // Replaces any toast still showing rather than adding to it.
        shown.value = quiet
    }
}
