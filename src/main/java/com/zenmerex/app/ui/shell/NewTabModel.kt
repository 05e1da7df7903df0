package com.zenmerex.app.ui.shell

import com.zenmerex.app.core.model.SessionInfo

/**
 * Pure data derivation for the workspace New Tab page.
 */
object NewTabModel {

    data class Folder(
        val machineId: String,
        val path: String,
        val host: String?,
        val pinned: Boolean,
    ) {
        /**
         * Trailing separators are dropped first, so "/a/proj/" gives "proj"; a root such as "/"
         * trims to blank and falls back to the full path.
         */
        val name: String
            get() = path.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
                .ifBlank { path }
        /**
         * Same "machine|path" form as the pinned entries, so pinned and recent folders share one
         * seen set.
         */
        val key: String get() = "$machineId|$path"
    }

    /**
     * Distinct (machine, root) folders you work with: pinned first, then the
     * most recently active roots, de-duplicated, with at most [limit] recent ones.
     */
    fun folders(
        chats: Collection<SessionInfo>,
        pinned: Set<String>,
        limit: Int = 8,
        hostOf: (String) -> String?,
    ): List<Folder> {
        val seen = mutableSetOf<String>()
        val out = mutableListOf<Folder>()
        for (k in pinned.sorted()) {
            // "?" marks a missing machine or path
            val machine = k.substringBefore('|').takeIf { it != "?" } ?: continue
            val path = k.substringAfter('|').takeIf { it != "?" } ?: continue
            if (!seen.add(k)) continue
            out.add(Folder(machine, path, hostOf(machine), pinned = true))
        }
        var recent = 0
        for (s in chats.sortedByDescending { it.lastActivityAt }) {
            val machine = s.machineId ?: continue
            val path = s.path ?: continue
            // Only recent folders count toward limit; pinned folders are never capped.
            if (recent >= limit) break
            if (!seen.add("$machine|$path")) continue
            // A host from hostOf wins over the session's own host.
            out.add(Folder(machine, path, hostOf(machine) ?: s.host, pinned = false))
            recent++
        }
        return out
    }

    /** Chats filtered by [query] (title/path), most-recent first. */
    fun chats(
        chats: Collection<SessionInfo>,
        query: String,
        limit: Int = 40,
    ): List<SessionInfo> {
        val q = query.trim().lowercase()
        return chats
            .sortedByDescending { it.lastActivityAt }
            .filter {
                q.isEmpty() ||
                    it.title.lowercase().contains(q) ||
                    (it.path?.lowercase()?.contains(q) == true)
            }
            .take(limit)
    }
}
