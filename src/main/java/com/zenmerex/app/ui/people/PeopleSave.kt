package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.PeopleFiles

/**
 * A request to save one of a person's files.
 */
data class PeopleSave(
    val ref: PeopleFiles.Ref,
    /** Whether to ask where the file should go. */
    val askWhere: Boolean,
    val id: Long = System.nanoTime(),
    /** Empty unless the file belongs to a message. */
    val messageId: String = "",
)
