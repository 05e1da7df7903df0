/*
 * Root tab key made of a space and a settings flag, with list derived from both.
 */
package com.zenmerex.app.ui.shell

internal data class RootTab(val space: Space, val settings: Boolean = false) {
    /**
     * False whenever settings is set; otherwise true only for the four spaces named.
     */
    val list: Boolean
        get() = !this.settings && this.space in setOf(
            Space.Work, Space.People, Space.Assistants, Space.Apps,
        )
}
