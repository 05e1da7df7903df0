/*
 * Immutable value grouping four floats: x, y, scale and rotate.
 */
package com.zenmerex.app.ui.assistants

/**
 * As a data class, equality and copy() work field by field.
 */
data class OutfitHat(
    val x: Float,
    val y: Float,
    val scale: Float,
    val rotate: Float
)
