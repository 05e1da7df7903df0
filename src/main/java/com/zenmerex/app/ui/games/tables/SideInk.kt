/*
 * Colour pairs for plus and minus deltas, and a single colour for both.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.graphics.Color

/**
 * Inks for the score delta.
 */
object SideInk {
    val Plus = Color(0xFF3D8BFF) to Color(0xFF1556D8)
    val Minus = Color(0xFFF0485E) to Color(0xFFB81B33)
    val Both = Color(0xFF6A4FD8)
}
