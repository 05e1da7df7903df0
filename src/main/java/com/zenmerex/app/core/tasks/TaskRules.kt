package com.zenmerex.app.core.tasks

/**
 * Правила транзишенов на стороне клиента: переоткрытие задачи и слияние
 * потоков событий без потерь.
 */
object TaskRules {

    /**
     * Открыть закрытую задачу: событие `status closed→open`, статус `open`,
     * `updatedBy: "app"`. null — задача и так не закрыта.
     */
    fun reopen(task: TaskItem, why: String?, now: Long): TaskItem? {
        if (!task.isClosed) return null
        val event = TaskEvent.status(now, "app", TaskStatus.Closed, TaskStatus.Open, why)
        // updatedAt must still grow when the clock lags: stored 1000, now 900 gives 1001.
        return task.copy(
            status = TaskStatus.Open,
            closed = null,
            events = task.events + event,
            updatedAt = maxOf(now, task.updatedAt + 1),
            updatedBy = "app",
        )
    }

    /**
     * Слияние: к [theirs] дописываются наши события из [mine] — либо хвост
     * за базой [base], либо всё, чего нет у [theirs]. Переход статуса
     * применяется, только если он идёт из текущего статуса.
     */
    fun merge(base: TaskItem?, mine: TaskItem, theirs: TaskItem): TaskItem {
        val size = base?.events?.size ?: 0
        // The tail is used only when mine starts with exactly base's events; a null base always
        // takes the set difference.
        val add = if (base != null && mine.events.take(size) == base.events) {
            // наши события — за базой целиком
            mine.events.drop(size)
        } else {
            // база не совпала: берём разницу множеством
            mine.events.filter { it !in theirs.events }
        }
        var merged = theirs
        for (event in add) {
            if (event in merged.events) continue
            if (event.kind == "status") {
                // переход не из теперешнего статуса — чужое изменение выиграло
                val to = event.to ?: continue
                if (event.from != merged.status) continue
                // closed survives only on a move to Closed; any other target clears it.
                merged = merged.copy(status = to, closed = if (to == TaskStatus.Closed) merged.closed else null)
            }
            // Only events that applied reach here; a skipped status move leaves no event behind.
            merged = merged.copy(events = merged.events + event)
        }
        return merged
    }
}
