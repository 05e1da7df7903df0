package com.zenmerex.app.core.plans

import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import java.io.File

/**
 * Файлы заметок: классификация «как открыть PDF / HTML / картинку», путь в локальном хранилище
 * и скачивание туда через `peopleFileTo`.
 */
object NoteFiles {

    /** Папка-хранилище файлов заметок на сервере. */
    const val PLACE = "account-notes"

    /** Чем вьюшится файл. */
    enum class Kind { Pdf, Html, Image, Markdown, Other }

    /** По имени и типу файла из ссылки. */
    fun kindOf(ref: PeopleFiles.Ref): Kind = kindOf(ref.name, ref.mime)

    /** Как [kindOf], но по голым имени и типу. */
    fun kindOf(name: String, mime: String?): Kind {
        val m = mime?.lowercase().orEmpty()
        val ext = name.substringAfterLast('.', "").lowercase()
        return when {
            // Order matters: the MIME type and extension are checked together per kind, so a PDF
            // type wins over an .html name. A name without a dot yields an empty extension.
            m == "application/pdf" || ext == "pdf" -> Kind.Pdf
            m == "text/html" || ext == "html" || ext == "htm" -> Kind.Html
            m.startsWith("image/") || ext in MediaRefs.IMAGE -> Kind.Image
            m == "text/markdown" || Notes.isMarkdownName(name) -> Kind.Markdown
            else -> Kind.Other
        }
    }

    /** Короткая «бирка» типа для карточки: PDF/HTML по виду, остальное — по расширению. */
    fun typeWord(ref: PeopleFiles.Ref): String = when (kindOf(ref)) {
        Kind.Pdf -> "PDF"
        Kind.Html -> "HTML"
        else -> ref.name.substringAfterLast('.', "").uppercase().ifEmpty { "Файл" }.take(6)
    }

    /**
     * Локальный путь файла: папка по очищенному блобу (не длиннее 64 символов), внутри — имя файла
     * без запрещённых символов, обрезанное до 120 символов.
     */
    fun openedIn(root: File, ref: PeopleFiles.Ref): File {
        // Keeping only letters, digits, '-' and '_' removes dots and slashes, so the blob always
        // names one directory directly under note-files.
        val blobDir = File(root, "note-files/" + ref.blob.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(64))
        // Trimming dots and spaces turns "../x.pdf" into "_x.pdf" and ".." into blank, which then
        // falls back to "файл".
        val safe = ref.name.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_").trim('.', ' ').take(120)
            .ifBlank { "файл" }
        return File(blobDir, safe)
    }

    /**
     * Качает файл заметки в локальное хранилище (если ещё не качали) и возвращает его.
     * Файл кладётся под своим именем.
     */
    suspend fun open(client: HappierClient, ref: PeopleFiles.Ref, root: File,
                     progress: (Long, Long) -> Unit = { _, _ -> }): File {
        val target = openedIn(root, ref)
        // Размер совпадает — качали раньше.
        if (!target.isFile || target.length() != ref.size) {
            client.peopleFileTo(PLACE, ref, target, progress)
        }
        return target
    }
}
