/*
 * Index callback that accepts any index and deliberately does nothing.
 */
package com.zenmerex.app.ui.people

private object IgnoreIndex : (Int) -> Unit {
    override fun invoke(index: Int) = Unit
}
