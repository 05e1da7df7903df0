package com.zenmerex.app.core.sync

import com.zenmerex.app.core.games.tables.TableFriends
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People

/**
 * Builds the mirrors of shared tables from the sessions that carry table metadata.
 */
internal class TableMirrors(private val client: HappierClient) {
    /**
     * Mirrors of the tables keyed by table id; sessions without table metadata, or whose
     * mirror cannot be made, are skipped.
     */
    suspend fun invoke(
        map: Map<String, SessionInfo>,
        profile: People.Profile?,
    ): Map<String, TableItem> =
        map.values
            .mapNotNull { s ->
                if (s.metadata?.get("homeagentTableV1") == null) null
                else TableFriends.mirrorOf(s.metadata,
                    s.id, profile ?.id) { raw -> client.keys.openDataKey(raw) }
            }
            .associateBy { it.id }
}
