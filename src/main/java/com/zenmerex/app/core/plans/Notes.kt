package com.zenmerex.app.core.plans

import com.zenmerex.app.core.text.ruPlural

/**
 * The notes screen: notes, files and the folders they are filed under.
 *
 * A folder is a [PlanItem] of `type: folder`. A note keeps a pointer to its folder, never a copy,
 * so renaming the folder renames it under every note at once and emptying the folder takes
 * nothing with it.
 *
 * Pure and Android-free, so the grouping, search and naming half of the screen are plain
 * functions, and the screen is a thin view over these.
 */
object Notes {

    /** What is shown on the notes screen: the contents of a folder, or of the main list. */
    data class Shelf(val pinned: List<PlanItem>, val rest: List<PlanItem>) {
        val isEmpty get() = pinned.isEmpty() && rest.isEmpty()
        val size: Int get() = pinned.size + rest.size
        /**
         * Pinned entries always come first.
         */
        val all: List<PlanItem> get() = pinned + rest
    }

    /**
     * A folder as the screen lists it: the ledger item that is the pointer, and what is under it.
     * The counts are worth the screen knowing apart — a folder shown on the main list says
     * "3 заметки · 1 файл", so what is in it is not a guessing game until it is opened.
     */
    data class Folder(val item: PlanItem, val notes: Int, val files: Int) {
        val id get() = item.id
        val name get() = item.title

        /** Everything that files under it — what is actually in the folder. */
        val count get() = notes + files
    }

    /** Longest name a folder may have. */
    const val FOLDER_NAME_MAX = 60

    /** A note. */
    fun isNote(i: PlanItem): Boolean = i.type == PlanType.Note

    /** A folder. */
    fun isFolder(i: PlanItem): Boolean = i.type == PlanType.Folder

    /** A file, its blob referenced by [PlanItem.file]. */
    fun isFile(i: PlanItem): Boolean = i.type == PlanType.File

    /** Whatever the notes screen shows: a note, a file, a folder. */
    fun isOfNotes(i: PlanItem): Boolean = i.type == PlanType.Note || i.type == PlanType.Folder || i.type == PlanType.File

    /** A note or file — the members a folder is made of. */
    fun isEntry(i: PlanItem): Boolean = isNote(i) || isFile(i)

    /** Id → folder, for the folders that are not archived. */
    fun folderMap(items: Collection<PlanItem>): Map<String, PlanItem> =
        items.filter { isFolder(it) && !it.archived }.associateBy { it.id }

    /**
     * The folder a note files under — the folder it was written under, if there still is one.
     * A stale pointer to a folder that does not exist reads as no folder: the note stays in the
     * list rather than vanishing into a place nobody can see.
     */
    fun folderOf(item: PlanItem, folders: Map<String, PlanItem>): PlanItem? =
        item.folder?.let(folders::get)

    /**
     * Folders, by what last happened in them — a new note puts its folder on top, like a dialog
     * with a new message. An empty folder still lists, or it could never collect anything again.
     */
    fun folders(items: Collection<PlanItem>): List<Folder> {
        val map = folderMap(items)
        val entries = items.filter { isEntry(it) && !it.archived }
        // Loose entries and entries whose folder is gone or archived all group under the null key.
        // No folder id ever matches that key, so they count toward no folder.
        val byFolder = entries.groupBy { folderOf(it, map)?.id }
        return map.values
            .map { item ->
                val files = byFolder[item.id].orEmpty()
                // Archived entries were already filtered out, so they are not counted.
                val folder = Folder(item, notes = files.count { isNote(it) }, files = files.count { isFile(it) })
                // A folder ranks by the latest of its own updatedAt and its entries' updatedAt, so
                // an empty folder still sorts by when it was made or renamed. Equal times fall
                // back to the name, ignoring case.
                Pair(folder, maxOf(item.updatedAt, files.maxOfOrNull { it.updatedAt } ?: 0L))
            }
            .sortedWith(compareByDescending<Pair<Folder, Long>> { it.second }.thenBy { it.first.name.lowercase() })
            .map { it.first }
    }

    /**
     * Does a note answer the query — in the title, the text, or the name of the file it carries.
     */
    private fun matches(i: PlanItem, q: String): Boolean =
        i.title.contains(q, ignoreCase = true) || (i.text ?: "").contains(q, ignoreCase = true) ||
            (i.file?.name?.contains(q, ignoreCase = true) == true)

    /**
     * The notes to show. The main list is an archive of what is written down: a note filed under
     * a folder lives there, not on the main list too, or a busy folder drowns the rest of the
     * archive. A query on the main list reaches every note — search that hides what was not found
     * in a folder is no search, and a note is found the second a word of it is typed.
     */
    fun of(items: Collection<PlanItem>, query: String = "", folder: String? = null): Shelf {
        // A query of only spaces counts as no query.
        val q = query.trim()
        val map = folderMap(items)
        // Only a query on the main list searches across folders. Inside a folder, or with no
        // query, the folder filter applies.
        val everywhere = folder == null && q.isNotEmpty()
        // On the main list `folder` is null, so the filter keeps exactly the entries whose
        // folderOf is null: loose notes, plus notes pointing at a missing or archived folder.
        val visible = items.filter { i ->
            isEntry(i) && !i.archived &&
                // Inside a folder the folder IS the filter; a query there searches only that folder.
                (everywhere || folderOf(i, map)?.id == folder) &&
                (q.isEmpty() || matches(i, q))
        }.sortedByDescending { it.updatedAt }
        // partition keeps the newest-first order inside both the pinned and the rest lists.
        val (pinned, rest) = visible.partition { it.pinned }
        return Shelf(pinned, rest)
    }

    /** Is there anything in the notebook at all — notes, files or folders that are not archived. */
    fun anything(items: Collection<PlanItem>): Boolean = items.any { isOfNotes(it) && !it.archived }

    /** How many notes and files, as said under a folder: "3 заметки · 1 файл", or "Пусто". */
    fun countWords(notes: Int, files: Int): String =
        listOfNotNull(
            notes.takeIf { it > 0 }?.let { "$it " + ruPlural(it, "заметка", "заметки", "заметок") },
            files.takeIf { it > 0 }?.let { "$it " + ruPlural(it, "файл", "файла", "файлов") },
        ).joinToString(" · ").ifEmpty { "Пусто" }

    /** What a folder holds, in one phrase. */
    fun contentWords(notes: Int, files: Int): String {
        // When a folder holds both notes and files, one combined count is given. With both counts
        // zero the result is "0 файлов", and removeWords never reaches this case.
        if (notes > 0 && files > 0) {
            val total = notes + files
            return "$total " + ruPlural(total, "заметка и файл", "заметки и файлы", "заметок и файлов")
        }
        if (notes > 0) {
            return "$notes " + ruPlural(notes, "заметка", "заметки", "заметок")
        }
        return "$files " + ruPlural(files, "файл", "файла", "файлов")
    }

    /** What removing a folder does to what is in it: its contents move to the main list. */
    fun removeWords(notes: Int, files: Int): String {
        val total = notes + files
        if (total == 0) {
            return "Папка пустая — удалится только она."
        }
        // Russian verb agreement: a total ending in 1 but not in 11 takes the singular. For
        // example, 21 gives "переедет", while 11 and 12 give "переедут".
        val one = total % 10 == 1 && total % 100 != 11
        return contentWords(notes, files) + " " +
            (if (one) "не удалится — переедет" else "не удалятся — переедут") + " в «Заметки»."
    }

    /** A folder name as stored: trimmed, with every run of whitespace made one space. */
    fun folderName(name: String): String = name.trim().replace(Regex("\\s+"), " ")

    /**
     * Why a folder cannot be named this, if it cannot — a name is a heading in a list, and a
     * duplicate of one already in the notebook turns into two identical shelves guessed between
     * on tap.
     */
    fun folderNameProblem(name: String, others: Collection<PlanItem>, except: String? = null): String? {
        val title = folderName(name)
        return when {
            title.isEmpty() -> "Впишите название"
            // The message states the limit as 60. It has to change together with FOLDER_NAME_MAX.
            // Length is counted after whitespace is collapsed.
            title.length > FOLDER_NAME_MAX -> "Не длиннее 60 знаков"
            // `except` lets a folder being renamed keep its own name, or change only its case.
            // Archived folders do not block a name.
            others.any { isFolder(it) && !it.archived && it.id != except && it.title.equals(title, ignoreCase = true) } ->
                "Такая папка уже есть"
            else -> null
        }
    }

    /** A new folder under the given name, cleaned up as [folderName] does. */
    fun newFolder(name: String, now: Long = System.currentTimeMillis()): PlanItem =
        PlanItem.made(PlanType.Folder, folderName(name), now = now)

    /**
     * File this note under a folder, or out of every one. Only the label moves — the note stays
     * what it is, so the bot's file on it, its pin and its remind date travel with it untouched.
     */
    fun moved(item: PlanItem, folder: String?): PlanItem = item.copy(folder = folder)

    /**
     * What comes out of a folder when it goes: its notes stay — put loose on the main screen,
     * not deleted. A folder is filing, and removing the filing takes nothing that was written.
     */
    fun outOf(folder: String, items: Collection<PlanItem>): List<PlanItem> =
        items.filter { isEntry(it) && it.folder == folder }

    /** Longest title cut from a note's text. */
    private const val TITLE_MAX = 60

    /** A title can be given outright; without one it is cut from the text, like a message in a chat. */
    fun titleOf(title: String, text: String): String? {
        // A non-blank given title wins outright, and the text is not consulted.
        val t = title.trim().ifEmpty {
            // First line that is words: the note may open with the picture the button put there,
            // and a title is what the note is, not where it came from.
            val line = text.lineSequence()
                .map { lineWords(it) }
                .firstOrNull { it.isNotEmpty() && !it.startsWith("![") }.orEmpty()
            // A 75-character line becomes its first 60 characters, trailing spaces trimmed, plus
            // "…", so at most 61 characters.
            if (line.length > TITLE_MAX) line.take(TITLE_MAX).trimEnd() + "…" else line
        }
        return t.ifEmpty { null }
    }

    /** A line reduced to the words it says — the formatting is presentation, not content. */
    private val LINE_MARKS = Regex("""^(?:#{1,6}\s+|>\s*|[-*+]\s+|\d+[.)]\s+)*(?:\[[ xX]\]\s+)?""")
    /**
     * Leading heading, quote, bullet and numbered-list marks are stripped in any run, then one
     * task checkbox. For example, "> - [x] Buy milk" gives "Buy milk".
     */
    fun lineWords(line: String): String = line.trim().replace(LINE_MARKS, "").trim()

    /**
     * The quick part of the screen: say it, it gets written down. What was said doubles as the
     * title — typed once is already filed under its own name, so the user never has to name a
     * note before it exists.
     */
    fun said(words: String, now: Long = System.currentTimeMillis()): PlanItem? {
        val text = words.trim()
        // Blank words, or words that are only pictures or markup, make no note.
        val title = titleOf("", text) ?: return null
        // A one-line phrase of up to 60 characters becomes the title alone, with null text, so the
        // card does not repeat itself.
        return PlanItem.made(PlanType.Note, title, text = if (text != title) text else null, now = now)
    }

    /** Something worth showing of a note under its title — its first line that is not the title. */
    fun preview(i: PlanItem): String? =
        i.text?.lineSequence()
            ?.map { lineWords(it) }
            ?.firstOrNull { it.isNotBlank() && it != i.title && !it.startsWith("![") }

    // ───────────────────────── importing .md files ─────────────────────────

    /** Longest text a file may bring into one note. */
    const val NOTE_FROM_FILE_MAX_CHARS = 200_000

    /**
     * A note in its own words — a whole markdown file, formatting, pictures and quotes intact.
     * The title is the first heading if the file has one (that is what the file calls itself), or
     * else the file name.
     */
    fun ofMarkdownFile(fileName: String, text: String): Pair<String, String> {
        // Strip a leading BOM and turn CRLF and lone CR into LF before splitting. Otherwise the
        // first line and the heading match could carry a stray character.
        val normalized = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        val lines = normalized.split('\n')
        val first = lines.indexOfFirst { it.isNotBlank() }
        // Only the first non-blank line may give the title, and only if it is a heading. Trailing
        // closing hashes are dropped, so "## Plan ##" gives "Plan".
        val heading = first
            .takeIf { it >= 0 }
            ?.let { Regex("""^#{1,6}\s+(.+?)(?:\s+#+)?\s*$""").find(lines[it]) }

        val title = heading?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
            ?: fileName
                .replace(Regex("""\.(md|markdown)$""", RegexOption.IGNORE_CASE), "")
                .trim()
                .ifEmpty { "Заметка" }
        // With a heading, the body starts after it, and blank lines above the heading go too.
        // Without one, the whole text is kept.
        val body = if (heading != null) lines.drop(first + 1).joinToString("\n") else normalized
        // Titles from files may run to 300 characters, five times the cut applied to typed notes.
        return Pair(title.take(TITLE_MAX * 5), body.trim())
    }

    /** Is this a markdown file name — `.md` or `.markdown`, in any case. */
    fun isMarkdownName(name: String): Boolean = Regex("""\.(md|markdown)$""", RegexOption.IGNORE_CASE).containsMatchIn(name)

    /** A note's text as plain words for its card on the main list, or null if nothing is left. */
    fun cardText(i: PlanItem): String? =
        i.text?.let { NoteMarkdown.plain(it) }?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A note made into a task — the bot is allowed to get the kind wrong, so the move changes the
     * kind in place instead of a delete-and-retype. The schedule is set from [at], the pin and the
     * folder go: filing is something that happens to written-down things, and this is no longer one.
     */
    fun toTask(note: PlanItem, at: String?, tz: String?): PlanItem = note.copy(
        type = PlanType.Task,
        at = at,
        tz = if (at != null) tz else null,
        end = null,
        repeat = null,
        done = false,
        doneAt = null,
        doneDates = emptyList(),
        pinned = false,
        folder = null,
    )

    /**
     * A task that was a note again: no time, no repeat, no reminder, and what was done stops
     * counting — a note has no time, or it would find itself in the feed again.
     */
    fun toNote(task: PlanItem): PlanItem = task.copy(
        type = PlanType.Note,
        at = null,
        end = null,
        tz = null,
        repeat = null,
        remind = null,
        done = false,
        doneAt = null,
        doneDates = emptyList(),
    )

    /** A note with its time put back — an error undone must not lose a thing filed under it. */
    fun placeBack(now: PlanItem, before: PlanItem): PlanItem = now.copy(
        type = before.type, at = before.at, end = before.end, tz = before.tz, repeat = before.repeat, remind = before.remind,
        done = before.done, doneAt = before.doneAt, doneDates = before.doneDates, archived = before.archived,
        pinned = before.pinned, folder = before.folder,
    )
}
