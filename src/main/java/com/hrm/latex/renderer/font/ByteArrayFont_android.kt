/*
 * Builds a Compose Font from font bytes already held in memory.
 */
package com.hrm.latex.renderer.font

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Hands identity, bytes, weight and style unchanged to MemoryFont.
 */
internal fun fontFromBytes(
    identity: String,
    bytes: ByteArray,
    weight: FontWeight,
    style: FontStyle,
): Font = MemoryFont(identity, bytes, weight, style)
