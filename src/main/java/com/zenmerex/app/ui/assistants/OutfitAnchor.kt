package com.zenmerex.app.ui.assistants

/**
 * Front shift (shoulder line) and hat placement of an outfit.
 * A null hat means there is no hat placement.
 */
data class OutfitAnchor(val shoulderY: Float, val hat: OutfitHat?)
