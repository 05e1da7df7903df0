package com.zenmerex.app.ui.common

import androidx.compose.runtime.DisposableEffectResult

/**
 * Removes [key] from the group's `under` entries when the effect leaves.
 */
internal class SideValueOnDispose<K : Any>(
    private val group: SideValues,
    private val key: K,
) : DisposableEffectResult {
    /**
     * Only this key's entry is removed; other keys in under stay.
     */
    override fun dispose() {
        group.under.remove(key)
    }
}
