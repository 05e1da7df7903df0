package com.zenmerex.app.ui.assistants

/**
 * Front shift and hat placement of an outfit.
 * A null hat means there is no hat placement.
 */
data class OutfitAnchor(val frontShift: Float, val hat: OutfitHat?)
