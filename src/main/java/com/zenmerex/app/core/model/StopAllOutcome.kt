/*
 * Summarises a stop-all run as a stopped count plus named failures.
 */
package com.zenmerex.app.core.model

data class StopAllOutcome(val stopped: Int, val notDone: List<Pair<String, String>>) {
    fun words(): String {
        val head = if (stopped == 0) "Останавливать было некого" else "Остановлено агентов: $stopped"
        // Failures follow the head as "name — reason" pairs, joined by semicolons.
        return if (notDone.isEmpty()) head
        else "$head. Не получилось: " + notDone.joinToString("; ") { (name, reason) -> "$name — $reason" }
    }
}
