/*
 * A content-type function that ignores its item and always returns null.
 */
package com.zenmerex.app.ui.media

internal object DefaultContentType : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
