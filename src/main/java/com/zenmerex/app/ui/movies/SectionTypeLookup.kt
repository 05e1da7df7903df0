/*
 * Gives a content type for a row index: it reads the item there, then returns null.
 */
package com.zenmerex.app.ui.movies

@Suppress("ktlint:standard:chain-method-continuation", "ktlint:standard:class-signature", "ktlint:standard:max-line-length")
internal class SectionTypeLookup(private val items: List<Int>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    // This read throws when the index is out of range.
    items.get(index)
    return null
  }
}
