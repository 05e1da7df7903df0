/*
 * Default content type function that returns null for every item.
 */
package com.zenmerex.app.ui.workspace

object ChangesTabDefaultContentType : Function1<Any, Nothing?> {
    override fun invoke(it: Any) = null
}
