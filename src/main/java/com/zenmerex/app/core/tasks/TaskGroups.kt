package com.zenmerex.app.core.tasks

/**
 * Distribution of tasks into [TaskGroup] and display order — pure logic, no Android dependencies.
 */
object TaskGroups {

    /** Maximum number of closed tasks shown in the archive section (fresh ones go first). */
    const val CLOSED_SHOWN = 50

    /**
     * Task group. [waitsYou] tells whether the open task waits for the customer.
     * Priority: closed → waits you → review → in progress → blocked → open.
     */
    fun of(task: TaskItem, waitsYou: Boolean): TaskGroup = when {
        // Closed comes first, so a closed task never lands in WaitsYou even if waitsYou is true.
        // The grouping overload does not even call the predicate for closed tasks.
        task.isClosed -> TaskGroup.Closed
        // Waiting for the customer outranks status: a submitted task that waits for them goes to
        // WaitsYou, not Review.
        waitsYou -> TaskGroup.WaitsYou
        task.status == TaskStatus.Submitted -> TaskGroup.Review
        task.status == TaskStatus.InProgress -> TaskGroup.Working
        task.status == TaskStatus.Blocked -> TaskGroup.Blocked
        else -> TaskGroup.Open
    }

    /**
     * Groups of tasks in display order; empty groups are dropped, inside the group —
     * most recently updated (`updatedAt desc`, then `number desc`); closed — descending
     * by closing time (or `updatedAt` if unknown), no more than [CLOSED_SHOWN].
     */
    fun of(tasks: Collection<TaskItem>, waitsYou: (TaskItem) -> Boolean): List<Pair<TaskGroup, List<TaskItem>>> =
        tasks.groupBy { of(it, !it.isClosed && waitsYou(it)) }
            .map { (group, items) ->
                group to when (group) {
                    // The limit is applied after sorting, so the 50 most recently closed are kept.
                    // Tasks without closing facts are ranked by updatedAt on the same scale.
                    TaskGroup.Closed -> items.sortedByDescending { it.closed?.at ?: it.updatedAt }.take(CLOSED_SHOWN)
                    else -> items.sortedWith(
                        compareByDescending<TaskItem> { it.updatedAt }.thenByDescending { it.number },
                    )
                }
            }
            .sortedBy { it.first.ordinal }

    /**
     * How many open tasks require the customer's reply/decision. [waitsYou] is the same
     * predicate the `WaitsYou` group is built on.
     */
    fun waitingCount(tasks: Collection<TaskItem>, waitsYou: (TaskItem) -> Boolean): Int =
        tasks.count { !it.isClosed && waitsYou(it) }
}
