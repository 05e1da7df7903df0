package com.zenmerex.app.ui.people

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** Tracks the Profile header's bottom edge relative to the top of the page. */
class ProfileHeaderTrack {
    internal var pageTop by mutableFloatStateOf(0f)
    /**
     * Starts at Float.MAX_VALUE, so under() is true until a real bottom is measured.
     */
    internal var headerBottom by mutableFloatStateOf(Float.MAX_VALUE)

    /** True when the header's bottom lies more than [barPx] plus a pixel below the page top. */
    fun under(barPx: Float): Boolean = headerBottom - pageTop > barPx + 1f
}
