/*
 * Copies a StringBuilder's current contents into a new CharArray of exactly its length.
 */
package com.jediterm.terminal.util

fun StringBuilder.getCharArray(): CharArray {
  val cs = CharArray(this.length)
  this.getChars(0, this.length, cs, 0)
  return cs
}
