/*
 * Holds one session's transcript rows keyed by message id, with paging and loading flags and an
 * optional read window. shown swaps in the window's rows for display, and merged folds in new rows
 * by revision, sending rows the window already holds to the window instead.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

/**
 * Состояние транскрипта одной сессии.
 */
data class Transcript(
    val rows: Map<String, RawMessage> = emptyMap(),
    val hasMoreOlder: Boolean = false,
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null,
    val machineOlder: MachineOlder? = null,
    val syncedSeq: Long = 0,
    val cuts: Int = 0,
    val mending: Boolean = false,
    val refreshes: Int = 0,
    val window: ReadWindow? = null,
) {
    /**
     * Both return 0 when rows is empty, so an empty transcript reports seq 0 instead of failing.
     */
    val maxSeq: Long get() = rows.values.maxOfOrNull { it.seq } ?: 0
    val minSeq: Long get() = rows.values.minOfOrNull { it.seq } ?: 0

    val busy: Boolean get() = loading || mending

    /** Что показывать: при открытом окне чтения — его строки, иначе сам транскрипт. */
    val shown: Transcript get() = window?.let {
        Transcript(
            rows = it.rows, hasMoreOlder = it.hasMoreOlder,
            loading = it.loading, loaded = true, error = it.error,
            cuts = cuts,
        )
    } ?: this

    /** Вливает строки [more]; строки, которые есть в окне чтения, уходят в окно. */
    fun merged(more: Collection<RawMessage>): Transcript {
        if (more.isEmpty()) return this
        val next = rows.toMutableMap()
        val onFloor = when (val current = window) {
            null -> emptyList()
            else -> more.filter { it.id in current.rows }
        }
        more.forEach { incoming ->
            if (onFloor.isNotEmpty() && incoming.id in window!!.rows) return@forEach
            val prior = next[incoming.id]
            // Строку заменяем, только если пришедшая ревизия свежее.
            if (RowRevisions.fresher(incoming.rowRevision, prior?.rowRevision)) {
                // If the incoming row has no revision but the stored one does, the stored revision
                // is copied onto it, so the row keeps its last known revision.
                val s = if (incoming.rowRevision == null && prior?.rowRevision != null)
                    incoming.copy(rowRevision = prior.rowRevision) else incoming
                next[s.id] = s
            }
        }
        val win = if (onFloor.isNotEmpty()) window!!.merged(onFloor) else window
        return copy(rows = next, window = win)
    }
}
