/*
 * Viewer content is either a file path or a lazily loaded diff.
 */
package com.zenmerex.app.ui.workspace

/** Что показывается во вьюере. */
internal sealed interface Viewer {
    data class File(val path: String) : Viewer
    /**
     * load suspends, so diff text is fetched only inside a coroutine.
     */
    data class Diff(val title: String, val load: suspend () -> String) : Viewer
}
