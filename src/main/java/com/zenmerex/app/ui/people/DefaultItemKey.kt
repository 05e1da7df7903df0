/*
 * Key function that ignores its item and always returns null.
 */
package com.zenmerex.app.ui.people

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
