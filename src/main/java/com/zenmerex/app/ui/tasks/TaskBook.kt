/*
 * Holds tasks by id; find delegates to TaskItem.find; EMPTY shares one empty book.
 */
package com.zenmerex.app.ui.tasks

import com.zenmerex.app.core.tasks.TaskItem

/** The tasks by id. */
class TaskBook(val byId: Map<String, TaskItem>) {
    fun find(ref: String): TaskItem? = TaskItem.find(byId, ref)

    companion object {
        val EMPTY = TaskBook(emptyMap())
    }
}
