/*
 * Supplies a key function that ignores its item and always returns null.
 */
package com.zenmerex.app.ui.sessions

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
