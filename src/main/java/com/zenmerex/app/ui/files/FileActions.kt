package com.zenmerex.app.ui.files

import java.io.File

/**
 * The file actions a viewer surface offers for a local file.
 */
interface FileActions {
    /** Label for the save action. */
    val saveLabel: String

    /** Shares the file. */
    fun share(f: File)

    /** Lets the user pick where to save the file. */
    fun saveAs(f: File)

    /** Whether this surface can share files. */
    val canShare: Boolean

    /** Saves the file; returns where it was saved, or null if it was not saved. */
    suspend fun save(f: File): String?

    suspend fun keep(f: File): Kept? = save(f)?.let { Kept(it, null) }

    /** Whether a saved file is still present. */
    fun savedExists(handle: String): Boolean = false

    /** Opens the file; returns whether it could be opened. */
    fun open(f: File): Boolean

    /**
     * Result of keep. The default keep always leaves handle null, and the default savedExists
     * returns false, so a plain save gives nothing to check later.
     */
    data class Kept(val where: String, val handle: String?)
}
