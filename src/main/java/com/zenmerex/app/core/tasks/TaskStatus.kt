package com.zenmerex.app.core.tasks

/**
 * Статус задачи: id — контрактный алфавит, word — слово для показа.
 */
enum class TaskStatus(val id: String, val word: String) {
    Open("open", "открыта"),

    InProgress("in_progress", "в работе"),

    Blocked("blocked", "в блоке"),

    Submitted("submitted", "сдана, ждёт приёмки"),

    Closed("closed", "закрыта");

    companion object {
        /**
         * Matches the contract id, not the display word; unknown or null gives null.
         */
        fun of(id: String?): TaskStatus? = entries.find { it.id == id }
    }
}
