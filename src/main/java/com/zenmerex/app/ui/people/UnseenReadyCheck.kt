package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember

private class UnseenReadyCheck(
    private val seen: MutableSet<String>,
    private val ui: PeopleChatUi,
) {
    @Composable
    operator fun invoke(k: String): Boolean {
        // Computed once per key, so the answer stays fixed after the SideEffect below marks k
        // seen.
        val animate = remember(k) { ui.ready && k !in seen }
        // Mark the key as seen once this composition has been applied.
        SideEffect { seen.add(k) }
        return animate
    }
}
