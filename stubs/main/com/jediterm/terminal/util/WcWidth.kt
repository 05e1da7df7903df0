// Stand-in for JediTerm's WcWidth (not served here): the display-width class of a code point,
// as the first commit's WidecharwidthProvider reads it (East Asian wide, ambiguous, combining).
package com.jediterm.terminal.util

object WcWidth {
  enum class Type(private val width: Int) {
    NARROW(1), WIDE(2), AMBIGUOUS(1), COMBINING(0);

    fun defaultWidth(): Int = width

    companion object {
      private val wide = intArrayOf(
        0x1100, 0x115F, 0x2E80, 0x303E, 0x3041, 0x33FF, 0x3400, 0x4DBF, 0x4E00, 0x9FFF, 0xA000, 0xA4CF,
        0xAC00, 0xD7A3, 0xF900, 0xFAFF, 0xFE30, 0xFE4F, 0xFF00, 0xFF60, 0xFFE0, 0xFFE6,
        0x1F300, 0x1F64F, 0x1F900, 0x1F9FF, 0x20000, 0x3FFFD,
      )
      private val combining = intArrayOf(0x0300, 0x036F, 0x0483, 0x0489, 0x0591, 0x05BD, 0x200B, 0x200F, 0x20D0, 0x20FF, 0xFE00, 0xFE0F, 0xFE20, 0xFE2F)
      private val ambiguous = intArrayOf(0x00A1, 0x00A1, 0x00B0, 0x00B4, 0x0391, 0x03C9, 0x0401, 0x0451, 0x2010, 0x2027, 0x2460, 0x24FF, 0x2500, 0x257F, 0x25A0, 0x25FF)

      private fun IntArray.holds(cp: Int): Boolean = (indices step 2).any { cp >= this[it] && cp <= this[it + 1] }

      fun of(codePoint: Int): Type = when {
        combining.holds(codePoint) -> COMBINING
        wide.holds(codePoint) -> WIDE
        ambiguous.holds(codePoint) -> AMBIGUOUS
        else -> NARROW
      }
    }
  }
}
