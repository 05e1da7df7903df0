/*
 * When run, this stores the captured reaction list in the UI's reactorsOf field.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.Reaction

private class ReactorsAction(
    private val ui: PeopleChatUi,
    private val it: List<Reaction>,
) : () -> Unit {
    override fun invoke() {
        ui.reactorsOf = it
    }
}
