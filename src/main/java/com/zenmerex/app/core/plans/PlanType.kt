/*
 * Maps stored id strings to plan record kinds with Russian display titles.
 */
package com.zenmerex.app.core.plans

/** Типы записей плана. */
enum class PlanType(val id: String, val title: String) {
    Note("note", "Заметка"),
    Task("task", "Дело"),
    Event("event", "Событие"),
    Folder("folder", "Папка"),
    File("file", "Файл");

    companion object {
        /**
         * A null or unknown id gives null, with no fallback kind.
         */
        fun of(id: String?): PlanType? = entries.find { it.id == id }
        /** Типы без папок и файлов. */
        val written = listOf(Note, Task, Event)
    }
}
