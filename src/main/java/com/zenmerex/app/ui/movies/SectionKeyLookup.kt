/*
 * Turns a row index into a key by passing the index and that row's Int value to the key function.
 */
package com.zenmerex.app.ui.movies

@Suppress("ktlint:standard:chain-method-continuation", "ktlint:standard:class-signature", "ktlint:standard:max-line-length")
internal class SectionKeyLookup(private val key: Function2<Int, Int, String>, private val items: List<Int>) : Function1<Int, String> {
  /**
   * items.get throws for an index outside the list.
   */
  override operator fun invoke(index: Int): String = key(index, items.get(index))
}
