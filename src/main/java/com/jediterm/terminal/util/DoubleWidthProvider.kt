/*
 * Decides whether a code point occupies two terminal cells, and reports a name.
 */
package com.jediterm.terminal.util

interface DoubleWidthProvider {
  fun isDoubleWidth(codePoint: Int, areAmbiguousCharactersDoubleWidth: Boolean): Boolean
  fun getName(): String
}
