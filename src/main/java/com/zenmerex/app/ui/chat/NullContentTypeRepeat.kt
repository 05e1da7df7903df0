/*
 * Content-type function that returns null for any item it is given.
 */
package com.zenmerex.app.ui.chat

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
