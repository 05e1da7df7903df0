package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.people.PeopleKeys
import kotlinx.serialization.json.JsonObject

/** Trust verdicts computed once for a set of rows. */
class TrustSnapshot private constructor(
    private val directory: PeopleKeys.Directory,
    private val chat: String?,
    private val checked: Map<String, Pair<JsonObject?, PeopleKeys.Trust>>,
) {
    /**
     * The stored verdict for [row], or null when the directory or chat differ, the row is
     * unknown, or its body is no longer the same object.
     */
    fun of(row: RawMessage, directory: PeopleKeys.Directory, chat: String?): PeopleKeys.Trust? =
        if (directory === this.directory && chat == this.chat) {
            // Both directory and body are matched by identity, so an equal but new object still
            // misses and the caller must compute the verdict afresh.
            checked[row.id]?.let { (body, trust) ->
                if (body === row.body) trust else null
            }
        } else {
            null
        }

    companion object {
        fun of(
            rows: Collection<RawMessage>,
            directory: PeopleKeys.Directory,
            chat: String?,
        ): TrustSnapshot {
            // Trust is computed for every row up front; with duplicate ids the last row wins.
            val map = rows.associate { it.id to Pair(it.body, PeopleKeys.trust(it, directory, chat)) }
            return TrustSnapshot(directory, chat, map)
        }
    }
}
