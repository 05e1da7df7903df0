package com.zenmerex.app.ui.folders

import com.zenmerex.app.core.model.ChatStatuses
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StatusView

/**
 * Derived folder views over the session list: a folder's activity is the
 * strongest status among sessions whose cwd sits inside it ([activity]); its
 * chat list is the sessions whose cwd is that folder ([chatsIn]).
 */
object Folders {

    @Suppress("NOTHING_TO_INLINE")
    private inline fun norm(path: String) = RemotePath.norm(path)

    /** Whether a session's cwd is inside [dir]; unknown cwds are outside. */
    private fun inside(path: String?, dir: String) = path != null && RemotePath.isInside(path, dir)

    /**
     * The folder's one derived status item: the strongest status over every
     * non-archived session on [machineId] whose path is inside [dir] — inside,
     * not equal: a session running in a subfolder makes the parent show
     * activity too.
     */
    fun activity(
        sessions: Collection<SessionInfo>, machineId: String, dir: String,
        statusOf: (SessionInfo) -> StatusView,
    ): StatusView? = ChatStatuses.strongest(
        sessions
            .filter { !it.inArchive && it.machineId == machineId && inside(it.path, dir) }
            .map(statusOf),
    )

    /**
     * A folder's chats: the non-archived sessions on [machineId] whose path is
     * [dir] itself, working first, then active, then newest activity first.
     */
    fun chatsIn(sessions: Collection<SessionInfo>, machineId: String, dir: String): List<SessionInfo> =
        sessions
            .filter {
                // Both sides are normalized before comparing, so spelling differences between
                // equivalent paths still match; a session with a null path never equals the
                // non-null normalized dir and is left out.
                !it.inArchive && it.machineId == machineId &&
                    it.path?.let(::norm) == norm(dir)
            }
            .sortedWith(
                compareByDescending<SessionInfo> { it.isWorking }
                    .thenByDescending { it.active }
                    .thenByDescending { it.lastActivityAt },
            )

    /** Breadcrumb segments for [path], home first as "~" when it sits under [home]. */
    fun crumbs(path: String, home: String?): List<Pair<String, String>> {
        val p = norm(path)
        val sep = RemotePath.separator(p)
        val h = home?.let(::norm)
        val (rootLabel, root) = when {
            // Home is checked first, so a path under home is labelled "~" whatever the platform.
            h != null && RemotePath.isInside(p, h) -> "~" to h
            // On Windows the first three characters act as both label and root.
            RemotePath.isWindows(p) -> p.take(3).let { it to it }
            else -> "/" to "/"
        }
        val rel = RemotePath.relative(p, root)
        // Empty segments are dropped, so a path equal to its root yields only the root crumb.
        val names = rel.split(sep).filter { it.isNotEmpty() }
        var cur = root
        val paths = buildList {
            add(root)
            for (n in names) { cur = RemotePath.join(cur, n); add(cur) }
        }
        // paths[0] is the root, already used as the first crumb; dropping it pairs each name with
        // the cumulative path ending at that name.
        return listOf(rootLabel to root) + names.zip(paths.drop(1))
    }

    /** Parent folder of [path]. */
    fun parent(path: String): String? = RemotePath.parent(path)

    /** Extensions the editor will open. */
    fun isEditable(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in setOf("md", "markdown", "txt", "text", "log")

    /**
     * Never true when isEditable is false; a name without a dot compares an empty extension and
     * matches neither.
     */
    fun isMarkdown(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in setOf("md", "markdown")

    /** A picture the gallery shows. */
    fun isImage(name: String): Boolean = MediaRefs.kind(name) == FileKind.Image

    /** The glyph beside a name being typed: a folder, a note, a picture or a plain file. */
    fun nameIcon(ask: NameAsk, name: String): String = when {
        ask == NameAsk.Folder -> "📁"
        isMarkdown(name) -> "📝"
        isImage(name) -> "🖼"
        else -> "📄"
    }

    /** A single path segment the app may create: not blank, not "." or "..", no separators or NUL. */
    fun validName(name: String): Boolean =
        name.isNotBlank() && name != "." && name != ".." &&
            !name.contains('/') && !name.contains('\\') && !name.contains('\u0000')
}
