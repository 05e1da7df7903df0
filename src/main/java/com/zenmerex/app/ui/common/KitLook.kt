package com.zenmerex.app.ui.common

/**
 * Per-direction decisions this kit leaves to its caller.
 */
data class KitLook(
    /** Tiles use the soft style. */
    val softTiles: Boolean = false,
    /** Dialog options read as text. */
    val textDialogButtons: Boolean = false,
    /** Screen titles wrap instead of being cut. */
    val titlesWrap: Boolean = false,
) {
    /**
     * Games turns on all three choices, while the default constructor leaves every one off.
     */
    companion object {
        val Games = KitLook(
            softTiles = true,
            textDialogButtons = true,
            titlesWrap = true,
        )
    }
}
