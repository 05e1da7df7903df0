package com.zenmerex.app.core.tasks

/**
 * Итог закрытой задачи (`closed.resolution`) — закрыто ≠ сделано.
 * Здесь только id+слово.
 */
enum class TaskResolution(val id: String, val word: String) {
    Done("done", "сделано"),
    Cancelled("cancelled", "отменена");

    companion object {
        /**
         * Exact match on id; an unknown or null id gives null.
         */
        fun of(id: String?): TaskResolution? = entries.find { it.id == id }
    }
}
