package com.zenmerex.app.ui.settings

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Settles the carousel on the theme at the emitted page, unless that theme
 * is already the chosen one.
 */
internal class ThemeCarouselCollector(
    private val list: State<List<ThemeItem>>,
    private val chosen: State<String>,
    private val settle: State<(String) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(page: Int) {
        // A page outside the list bounds is ignored rather than throwing.
        val item = list.value.getOrNull(page) ?: return
        // Skips re-settling on the theme that is already chosen.
        if (item.id == chosen.value) {
            return
        }
        settle.value(item.id)
    }
}
