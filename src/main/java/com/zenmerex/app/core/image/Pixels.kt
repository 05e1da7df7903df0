package com.zenmerex.app.core.image

/**
 * A decoded image, row-major ARGB.
 */
class Pixels(val width: Int, val height: Int, val argb: IntArray)
