/*
 * Stateless callback that does nothing; one shared instance suffices.
 */
package com.zenmerex.app.ui.people

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
