/*
 * Decides double width by looking up each code point's WcWidth type; ambiguous characters follow
 * the caller's flag.
 */
package com.jediterm.terminal.util

class WidecharwidthProvider : DoubleWidthProvider {
  override fun isDoubleWidth(codePoint: Int, areAmbiguousCharactersDoubleWidth: Boolean): Boolean =
    when {
      // Values outside 0..0x10FFFF are not Unicode code points, so they are never treated as
      // double width.
      codePoint < 0 || codePoint >= 0x110000 -> false
      WcWidth.Type.of(codePoint) == WcWidth.Type.AMBIGUOUS -> areAmbiguousCharactersDoubleWidth
      WcWidth.Type.of(codePoint).defaultWidth() == 2 -> true
      else -> false
    }

  override fun getName(): String = "widecharwidth"
}
