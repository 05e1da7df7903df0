/*
 * Maps each batch cell to the outcome of its action.
 */
package com.zenmerex.app.core.contracts

data class BatchActionOutcome<out T>(
    val items: Map<BatchItemRef, ActionOutcome<T>>,
) {
    /**
     * False for an empty map, not only when an item failed.
     */
    val completed: Boolean
        get() = items.isNotEmpty() && items.values.all { it is ActionOutcome.Completed<*> }
}
