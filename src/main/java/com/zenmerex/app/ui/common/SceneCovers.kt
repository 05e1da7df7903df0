package com.zenmerex.app.ui.common

import androidx.compose.runtime.mutableIntStateOf

/**
 * Number of open overlays that cover the whole scene. Surfaces register themselves
 * while shown through CoversScene().
 */
object SceneCovers {
    private val open = mutableIntStateOf(0)
    val count: Int get() = open.intValue
    internal fun add() { open.intValue++ }
    /**
     * Clamped at zero so an unmatched remove cannot drive the count negative.
     */
    internal fun remove() { open.intValue = (open.intValue - 1).coerceAtLeast(0) }
}
