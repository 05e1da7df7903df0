/*
 * Marks a pending item as seen by adding "pending-" plus its localId to seenKeys.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PendingItem

internal class PendingSeenKeyAction(
  private val seenKeys: MutableSet<String>,
  private val p: PendingItem,
) : () -> Unit {
  override fun invoke() {
    seenKeys.add("pending-${p.localId}")
  }
}
