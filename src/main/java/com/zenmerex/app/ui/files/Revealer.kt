package com.zenmerex.app.ui.files

import java.io.File

/** Shows a file, or its folder, for a [FileTarget]. */
interface Revealer {
    /**
     * Nullable: callers must handle a target with no resolvable file.
     */
    fun fileFor(target: FileTarget): File?

    fun reveal(target: FileTarget): Boolean

    fun folderFor(target: FileTarget): File?

    /** Shows the containing folder. */
    fun revealFolder(target: FileTarget): Boolean
}
