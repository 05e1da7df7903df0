/*
 * A key function that returns null for every item, whatever its value.
 */
package com.zenmerex.app.ui.sessions

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
