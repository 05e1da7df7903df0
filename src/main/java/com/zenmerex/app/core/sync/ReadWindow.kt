package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

/**
 * A run of a session's displayed conversation, keyed by message id, with the state of its loading.
 */
data class ReadWindow(
    /** Keyed by id, so one id is one row however it got here. */
    val rows: Map<String, RawMessage>,
    val sizes: Map<String, Int>,
    /** Whether older rows exist below [minSeq]. */
    val hasMoreOlder: Boolean,
    /** The generation this window was built at. */
    val gen: Int,
    /**
     * An older-page request is in flight. Kept by [merged] and [only].
     */
    val loading: Boolean = false,
    /**
     * The load failure message, null when there is none. Kept by [merged] and [only].
     */
    val error: String? = null,
    /**
     * What produced [rows], as set by the caller. Kept by [merged] and [only].
     */
    val owner: Any? = null,
) {
    /** The lowest loaded seq, 0 on an empty window. */
    val minSeq: Long get() = rows.values.minOfOrNull { it.seq } ?: 0L
    /** The highest loaded seq, 0 on an empty window. */
    val maxSeq: Long get() = rows.values.maxOfOrNull { it.seq } ?: 0L
    /**
     * Folds [more] in: a row replaces the one with its id only when its row revision is fresher. A row carrying no
     * revision of its own keeps the revision of the row it replaces.
     */
    fun merged(more: Collection<RawMessage>, moreSizes: Map<String, Int> = emptyMap()): ReadWindow {
        // An empty batch returns this window unchanged, so any moreSizes passed with it are not
        // applied.
        if (more.isEmpty()) return this
        val rows = rows.toMutableMap()
        for (m in more) {
            val current = rows[m.id]
            if (RowRevisions.fresher(m.rowRevision, current?.rowRevision)) {
                // A row with no revision that replaces a current row at revision r is stored with
                // r; with no current row it stays without one.
                rows[m.id] = if (m.rowRevision != null) m else m.copy(rowRevision = current?.rowRevision ?: m.rowRevision)
            }
        }
        // Sizes are added whether or not their rows were taken, and a new size for an id replaces
        // the old one.
        return copy(rows = rows, sizes = if (moreSizes.isEmpty()) sizes else sizes + moreSizes)
    }

    /**
     * Keeps only the rows whose seq is in [keep], and their sizes.
     */
    fun only(keep: LongRange): ReadWindow {
        val rows = rows.filterValues { it.seq in keep }
        // Sizes follow the kept ids; gen, hasMoreOlder and the load state carry over unchanged.
        return copy(rows = rows, sizes = sizes.filterKeys { it in rows })
    }
}
