/*
 * Turns an item-based content-type function into an index-based one by looking up items[index].
 */
package com.zenmerex.app.ui.media

import com.zenmerex.app.core.player.PlayItem

internal class ItemContentTypeLambda(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<PlayItem>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? =
      contentType(items[index])
}
