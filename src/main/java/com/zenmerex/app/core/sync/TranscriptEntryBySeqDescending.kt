/*
 * Orders transcript JSON objects by their "seq" field, largest first. A seq that getLong cannot
 * read counts as 0, so those entries sort after entries with positive seqs.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.getLong

import kotlinx.serialization.json.JsonObject

private class TranscriptEntryBySeqDescending : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int =
        compareValues(b["seq"].getLong() ?: 0L, a["seq"].getLong() ?: 0L)
}
