package com.zenmerex.app.ui.common

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.layout.LayoutCoordinates

/** Scroll state of a row list together with the coordinates of its content. */
internal class RowPins(val scroll: ScrollState) {
    /**
     * A plain var starting null, so assigning it triggers no recomposition.
     */
    var content: LayoutCoordinates? = null
}
