/*
 * Holds observable offsets and flags keyed by any object, plus optional coordinates of a card.
 */
package com.zenmerex.app.ui.common

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

class RowLines {
    internal var card: LayoutCoordinates? = null
    internal val rows = mutableStateMapOf<Any, Offset>()
    internal val lit = mutableStateMapOf<Any, Boolean>()
}
