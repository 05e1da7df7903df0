package com.zenmerex.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** A measured bottom position, in px; NaN until measured. */
class FieldFloor {
    /**
     * State-backed, so composables reading it recompose when a measurement lands.
     */
    internal var bottom by mutableFloatStateOf(Float.NaN)
}
