/*
 * Returns null as the content type for any argument it receives.
 */
package com.zenmerex.app.ui.sessions

class NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
