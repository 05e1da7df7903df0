/*
 * Item key function that ignores its argument and returns null for every item.
 */
package com.zenmerex.app.ui.chat

object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
