/*
 * Orders JSON objects by their seq number, highest first, and treats an unreadable seq as 0.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.getLong
import kotlinx.serialization.json.JsonObject
import kotlin.comparisons.compareValues

internal class KeepTailSeqDescending : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject) = compareValues(b["seq"].getLong() ?: 0L, a["seq"].getLong() ?: 0L)
}
