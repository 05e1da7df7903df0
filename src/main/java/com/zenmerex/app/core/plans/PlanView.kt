/*
 * Resolves stored view ids to plan screen views with Russian titles.
 */
package com.zenmerex.app.core.plans

/** Вид экрана планов. */
enum class PlanView(val id: String, val title: String) {
    List("list", "Список"),
    Day("day", "День"),
    Week("week", "Неделя");

    companion object {
        /**
         * A null or unknown id gives List.
         */
        fun of(id: String?): PlanView = entries.find { it.id == id } ?: List
    }
}
