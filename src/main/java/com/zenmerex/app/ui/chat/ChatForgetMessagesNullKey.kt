/*
 * Key function that ignores its argument and always returns null.
 */
package com.zenmerex.app.ui.chat

private object ChatForgetMessagesNullKey : (Any?) -> Nothing? {
    override fun invoke(c: Any?): Nothing? = null
}
