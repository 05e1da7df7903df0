package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.sync.HappierClient
import java.security.MessageDigest

/**
 * Client for an assistant's notebook-memory directory on a machine, read and
 * written through the daemon's file system RPCs.
 */
object AssistantMemory {
    const val DIR = "memory"
    const val INDEX = "INDEX.md"

    /** How many folder levels below facts/ and entities/ are walked. */
    private const val TREE_DEPTH = 4

    /** Root for a memory (or project) directory; its OWN column folder. */
    fun memoryDir(assistantDir: String, memory: String = DIR): String =
        RemotePath.join(assistantDir, memory)

    /** One notebook entry. [file] is the catalogue-relative path (matching its
     *  INDEX.md link, e.g. "user.md" or "facts/prefs.md"); [hash] is the
     *  content hash passed along when the file is written back. */
    data class Fact(
        val file: String,
        val path: String,
        val text: String,
        val hash: String,
    ) {
        /** Leading `key: value` block as a map (empty if no front matter). */
        val fields: Map<String, String> get() = frontMatter(text).first

        /** The body, front matter stripped. */
        val body: String get() = frontMatter(text).second

        /** First heading / first line of the body, or the file name. */
        val title: String
            get() = body.lineSequence()
                .map { it.trim().trimStart('#').trim() }
                .firstOrNull { it.isNotEmpty() }
                ?: file.removeSuffix(".md")

        val category: String?
            get() = fields["category"]?.takeIf { it.isNotBlank() }
    }

    /** All notebook entries under [memory] (for a non-default memory also the
     *  facts/ and entities/ sub-folders), each leaf read. */
    suspend fun list(client: HappierClient, machineId: String, dir: String, memory: String = DIR): List<Fact> =
        notebookFiles(memoryDir(dir, memory), memory != DIR) { path -> client.fsList(machineId, path) }.map { (file, f) ->
            val bytes = client.fsRead(machineId, f.path)
            // The hash is taken over the raw bytes rather than the decoded text.
            Fact(file, f.path, bytes.decodeToString(), sha256(bytes))
        }

    /** Cheap count (lists, reads nothing). */
    suspend fun count(client: HappierClient, machineId: String, dir: String, memory: String = DIR): Int =
        notebookFiles(memoryDir(dir, memory), memory != DIR) { path -> client.fsList(machineId, path) }.size

    /**
     * The query walk shared by list/count: top-level `.md` plus, when [tree]
     * is set, the fixed facts/ + entities/ sub-folders (up to [TREE_DEPTH]
     * levels below them), newest first. Returns (catalogue-relative name,
     * fs entry) so a caller can read content/hash without re-walking.
     * I/O via [fsList].
     *
     * @param tree true to also traverse facts/ + entities/.
     */
    suspend fun notebookFiles(
        root: String,
        tree: Boolean,
        fsList: suspend (String) -> List<HappierClient.FsEntry>,
    ): List<Pair<String, HappierClient.FsEntry>> {
        // Plain `.md` files, excluding the INDEX catalogue.
        val keep: (HappierClient.FsEntry) -> Boolean = { e ->
            !e.isDir && e.name.endsWith(".md", ignoreCase = true) &&
                !e.name.equals(INDEX, ignoreCase = true)
        }
        val topLevel = fsList(root)
            .filter { keep(it) }
            .map { it.name to it }
        // The default memory lists only its top-level files.
        val subDirs = if (!tree) emptyList() else buildList {
            listOf("facts", "entities").forEach { sub ->
                addAll(notebookFilesUnder(fsList, keep,
                    RemotePath.join(root, sub), "$sub/", TREE_DEPTH))
            }
        }
        // Entries without a modified time sort as 0, after all dated ones.
        return (topLevel + subDirs).sortedByDescending { (_, f) -> f.modified ?: 0L }
    }

    /**
     * Recursively collect entries under [path] matching [keep], returning
     * (catalogue-relative name, entry) in listing order, descending into
     * folders while [beneath] > 0. Empty if [path] can't be listed.
     */
    private suspend fun notebookFilesUnder(
        fsList: suspend (String) -> List<HappierClient.FsEntry>,
        keep: (HappierClient.FsEntry) -> Boolean,
        path: String,
        prefix: String,
        beneath: Int,
    ): List<Pair<String, HappierClient.FsEntry>> {
        // A missing or unlistable sub-folder adds nothing instead of failing the whole walk. The
        // root listing above is not guarded and can throw.
        val entries = runCatching { fsList(path) }.getOrElse { emptyList() }
        return entries.flatMap { e ->
            if (e.isDir && beneath > 0) {
                // Starting at 4 under facts/, facts/a/b/c/d/x.md is reached, while folders nested
                // deeper are dropped by keep.
                notebookFilesUnder(fsList, keep, e.path, "$prefix${e.name}/", beneath - 1)
            } else if (keep(e)) {
                listOf(prefix + e.name to e)
            } else {
                emptyList()
            }
        }
    }

    /**
     * Write a whole new [text] to [fact] (passing its hash). Returns the
     * updated fact. Throws if the daemon rejects it.
     */
    suspend fun save(client: HappierClient, machineId: String, fact: Fact, text: String): Fact {
        val bytes = text.encodeToByteArray()
        client.fsWrite(machineId, fact.path, bytes, fact.hash)
        // The hash is taken from the bytes just written, so the next save passes the current hash.
        return fact.copy(text = text, hash = sha256(bytes))
    }

    /**
     * Delete [fact]: remove the file, then drop its line from INDEX.md so no
     * dead link is left. If INDEX.md can't be read it is left alone.
     */
    suspend fun delete(client: HappierClient, machineId: String, dir: String, fact: Fact, memory: String = DIR) {
        // The file is removed first, so it stays deleted even if the INDEX.md update below fails
        // or is skipped.
        client.fsDelete(machineId, fact.path, recursive = false)
        val indexPath = RemotePath.join(memoryDir(dir, memory), INDEX)
        val indexBytes = runCatching { client.fsRead(machineId, indexPath) }.getOrNull() ?: return
        val newIndex = indexWithout(indexBytes.decodeToString(), fact.file) ?: return
        val newBytes = newIndex.encodeToByteArray()
        // This passes the hash of the bytes just read, just as save passes the fact's hash.
        client.fsWrite(machineId, indexPath, newBytes, sha256(indexBytes))
    }

    /**
     * Split leading `key: value` lines into a map and return it with the body.
     * The block starts with a `---` line and runs until a closing `---`; lines
     * without a `key:` part are skipped. Without such a block the map is empty
     * and the whole (trimmed) text is the body.
     *
     * @return Pair of (fields map, body)
     */
    fun frontMatter(text: String): Pair<Map<String, String>, String> {
        val lines = text.lines()
        if (lines.firstOrNull()?.trim() != "---") return emptyMap<String, String>() to text.trim()
        val end = lines.drop(1).indexOfFirst { it.trim() == "---" }
        if (end < 0) return emptyMap<String, String>() to text.trim()
        val fields = lines.subList(1, end + 1).mapNotNull { ln ->
            val i = ln.indexOf(':')
            // Only the first colon splits, so "url: a:b" gives key "url" and value "a:b". A line
            // starting with ':' has an empty key and is skipped.
            if (i <= 0) null else ln.substring(0, i).trim() to ln.substring(i + 1).trim()
        }.toMap()
        return fields to lines.drop(end + 2).joinToString("\n").trim()
    }

    /**
     * [index] with every line linking to [file] removed, or null if none did.
     * Matches only the exact markdown link target (optionally ./-prefixed) so
     * file "user.md" can't delete a line for "user.md.old".
     */
    fun indexWithout(index: String, file: String): String? {
        // The file name is escaped so its dots match literally, and the "](" anchor matches only
        // link targets, not plain text.
        val link = Regex("]\\(\\s*(\\./)?${Regex.escape(file)}\\s*\\)")
        val all = index.lines()
        val kept = all.filter { !link.containsMatchIn(it) }
        // Returning null when nothing matched lets the caller skip the write. Kept lines are
        // rejoined with "\n", so CRLF endings become LF.
        return if (kept.size == all.size) null else kept.joinToString("\n")
    }

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

}
