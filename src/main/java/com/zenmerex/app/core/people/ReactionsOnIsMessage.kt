/*
 * Adapts a People instance into a RawMessage predicate by forwarding each call to its isMessage.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.RawMessage

internal class ReactionsOnIsMessage(
  private val receiver: People,
) : Function1<RawMessage, Boolean> {
  override fun invoke(message: RawMessage): Boolean = receiver.isMessage(message)
}
