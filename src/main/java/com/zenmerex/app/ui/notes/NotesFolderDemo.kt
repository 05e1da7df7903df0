/*
 * Builds a fixed demo set of notes items: four folders, notes inside them, and three file items,
 * each carrying descending timestamps. Bytes for files and for one picture come from this object:
 * a static HTML page, small generated PDFs, and a JPEG drawn on a canvas. Each byte array is
 * registered through the client's seedPreviewPeopleFile, and the returned ref is stored on the
 * item. The local stamp counter is consumed in the order the list is written, so entries higher in
 * the list get newer times.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.NoteMarkdown
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.people.encodeJpeg

/**
 * Demo folders, notes and files; attachments are seeded through the client's preview file cache.
 */
object NotesFolderDemo {

    /**
     * Fixed ids; DOCS and DACHA are used as parentId for the items inside them, and ROADMAP is
     * also linked from the declaration body as a note: link.
     */
    const val DACHA = "demo-folder-dacha"
    const val DOCS = "demo-folder-docs"
    const val DECLARATION = "demo-declaration"
    const val ROADMAP = "demo-roadmap"
    const val REPORT = "demo-file-report"
    const val PAGE = "demo-file-page"

    /**
     * The picture is seeded first and is not stamped. Every folder, note and file call after that
     * takes the next stamp, so with now = T the DOCS folder gets T, DACHA gets T minus one hour,
     * and so on down the list.
     */
    fun items(client: HappierClient, now: Long): List<PlanItem> {
        var updatedAt = now
        // Each next item is stamped one hour earlier than the previous one.
        fun stamp(): Long = updatedAt.also { updatedAt -= 3_600_000L }
        // Arguments are evaluated in the order they are written, so stamp() runs before updatedAt
        // is read. Adding the hour back then gives the value that stamp() just returned, which
        // makes createdAt equal to updatedAt.
        fun folder(id: String, title: String) = PlanItem(
            id = id, type = PlanType.Folder, title = title,
            createdAt = stamp(), updatedAt = updatedAt + 3_600_000L, createdBy = "app",
        )
        fun note(
            id: String, title: String, body: String?,
            parentId: String? = null, pinned: Boolean = false, attachments: List<PeopleFiles.Ref> = emptyList(),
        ): PlanItem {
            val time = stamp()
            return PlanItem(
                id = id, type = PlanType.Note, title = title, body = body, parentId = parentId,
                pinned = pinned, createdAt = time, updatedAt = time,
                createdBy = "app", attachments = attachments,
            )
        }
        // Seeds the bytes before stamping, under the key preview-<id>. Any mime starting with
        // image/ is registered as Kind.Image, and everything else as Kind.File.
        fun file(id: String, name: String, bytes: ByteArray, mime: String, parentId: String): PlanItem {
            val ref = client.seedPreviewPeopleFile(
                "account-notes", bytes, name, mime,
                if (mime.startsWith("image/")) PeopleFiles.Kind.Image else PeopleFiles.Kind.File,
                "preview-$id",
            )
            val time = stamp()
            return PlanItem(
                id = id, type = PlanType.File, title = name,
                createdAt = time, updatedAt = time, createdBy = "app",
                parentId = parentId, attachment = ref,
            )
        }
        // If drawing or encoding fails, picture() returns null. The markdown then leaves out the
        // image line, and listOfNotNull leaves attachments empty. When it succeeds, the ref is
        // copied with the canvas size.
        val picture = picture()?.let {
            client.seedPreviewPeopleFile(
                "account-notes", it, "Новая группа на ПК.jpg", "image/jpeg",
                PeopleFiles.Kind.Image, "preview-demo-picture",
            ).copy(width = PICTURE_W, height = PICTURE_H)
        }
        // The order of this list sets the timestamps, so moving an entry changes its age relative
        // to the others.
        return listOf(
            folder(DOCS, "Документы"),
            folder(DACHA, "Дача"),
            folder("demo-folder-work", "Работа"),
            folder("demo-folder-recipes", "Рецепты"),
            note(
                DECLARATION, "Декларация ZenmeRex", """
                    |## Зачем
                    |ZenmeRex — **мессенджер людей и ассистентов**. Ассистент живёт на вашем компьютере, помнит договорённости и делает дела, а не только отвечает.
                    |
                    |## Принципы
                    |- Ничего не удаляется одним нажатием
                    |- Ассистенту доступно только то, что открыли
                    |- Одна колонка, короткие подписи
                    |
                    |> Слова = дела: «напомню» — значит, напоминание уже стоит.
                    |${picture?.let { "\n" + NoteMarkdown.picture("Новая группа на ПК", it.blob) + "\n" } .orEmpty()}
                    |## Что дальше
                    |- [x] Новая группа одним окном
                    |- [ ] Заметки с папками
                    |- [ ] Общие заметки с ассистентом
                    |
                    |Ассистент пишет сюда сам: `plan_create` с папкой «Документы». Подробнее — [Роадмап на зиму](note:$ROADMAP).
                """.trimMargin(), parentId = DOCS,
                attachments = listOfNotNull(picture),
            ),
            note(ROADMAP, "Роадмап на зиму", "## Декабрь\n- Заметки с папками\n- Общие заметки с ассистентом", parentId = DOCS),
            file(PAGE, "ZenmeRex сверху.html", page().encodeToByteArray(), "text/html", parentId = DOCS),
            file(REPORT, "Отчёт по сайту.pdf", pdf(listOf("Otchet po saytu - noyabr", "Chto pomenyalos", "Dalshe", "Itogi")), "application/pdf", parentId = DOCS),
            file("demo-file-lease", "Договор аренды.pdf", pdf(listOf("Dogovor arendy", "Usloviya")), "application/pdf", parentId = DOCS),
            note("demo-dacha-seeds", "Что посадить весной", "Томаты, огурцы, укроп", parentId = DACHA),
            note("demo-dacha-meters", "Счётчики", "Свет — 15-го, вода — 20-го", parentId = DACHA),
            note("demo-dacha-roof", "Мастер по крыше", "Иван, +7 900 000-00-00", parentId = DACHA),
            note("demo-dacha-gate", "Пароль от ворот", "1234", parentId = DACHA),
            note("demo-work-1", "Планёрка: вопросы", null, parentId = "demo-folder-work"),
            note("demo-recipes-1", "Сырники", "Творог, яйцо, мука", parentId = "demo-folder-recipes"),
        )
    }

    /**
     * Self-contained HTML with inline CSS and a small script: the button adds one to the counter
     * in #n, and the script rewrites document.title. trimIndent strips the common leading indent.
     */
    fun page(): String = """
        <!doctype html><html lang="ru"><head><meta charset="utf-8"><title>ZenmeRex сверху</title>
        <style>body{font-family:sans-serif;margin:0;color:#1b1b1f}header{background:linear-gradient(120deg,#5b43d6,#2a78d6);color:#fff;padding:28px 24px}
        header small{opacity:.8;letter-spacing:.08em}h1{margin:6px 0 4px;font-size:26px}.cards{display:flex;gap:12px;padding:20px 24px}
        .card{flex:1;border:1px solid #e3e3ea;border-radius:12px;padding:12px;font-size:13px}button{margin:0 24px;padding:10px 16px;border-radius:20px;
        border:0;background:#2a78d6;color:#fff;font-size:15px}</style></head><body>
        <header><small>РАЗБОР · НОЯБРЬ 2026</small><h1>ZenmeRex сверху</h1><div>Как устроены люди, ассистенты и агенты — одной картинкой и тремя слоями.</div></header>
        <div class="cards"><div class="card"><b>Люди</b><br>Чаты, группы, звонки.</div><div class="card"><b>Ассистенты</b><br>Помнят, планы, поручения агентам.</div>
        <div class="card"><b>Компьютер</b><br>Клетка, окошки, лимиты подписок.</div></div>
        <button id="b" onclick="n.textContent=+n.textContent+1">+1</button> <span>Нажато: <b id="n">0</b></span>
        <script>document.title='ZenmeRex сверху — скрипт работает'</script>
        </body></html>
    """.trimIndent()

    /**
     * Object numbers are fixed: 1 is the catalog, 2 is the page tree, page i is 3+2i, its content
     * stream is 4+2i, and the shared font is 3+2·count. For two pages that gives pages 3 and 5,
     * streams 4 and 6, and font 7.
     */
    fun pdf(pages: List<String>): ByteArray {
        val count = pages.size
        val objects = ArrayList<String>()
        objects += "<< /Type /Catalog /Pages 2 0 R >>"
        // Kids must list the page object numbers in the same 3+2i pattern used when the pages are
        // added below.
        objects += "<< /Type /Pages /Kids [${(0 until count).joinToString(" ") { "${3 + it * 2} 0 R" }}] /Count $count >>"
        pages.forEachIndexed { i, title ->
            val page = 3 + i * 2
            // Draws the title at (56, 780) in F1 at 22 points, then fills three grey bars and four
            // purple columns with rg/re/f operators. Titles are passed already in ASCII.
            val content = "BT /F1 22 Tf 56 780 Td ($title) Tj ET " +
                "0.85 0.85 0.9 rg 56 700 480 14 re f 56 670 420 14 re f 56 640 450 14 re f " +
                "0.55 0.48 0.88 rg 56 420 70 120 re f 146 420 70 160 re f 236 420 70 140 re f 326 420 70 190 re f"
            // The MediaBox is 595 by 842 points, which is A4. The font reference points at the
            // object appended after the loop.
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] " +
                "/Resources << /Font << /F1 ${3 + count * 2} 0 R >> >> /Contents ${page + 1} 0 R >>"
            // /Length is the string length, which equals the byte count because the content is
            // ASCII.
            objects += "<< /Length ${content.length} >>\nstream\n$content\nendstream"
        }
        objects += "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        val out = StringBuilder("%PDF-1.4\n")
        // Each offset is the buffer length just before "n 0 obj" is appended. The whole document
        // is ASCII, so character offsets equal byte offsets, as the xref table requires.
        val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.length
        // Entry 0 is the standard free-list head with generation 65535. The count is objects+1 to
        // include it.
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each xref line is a 10-digit zero-padded offset, a generation of 00000 and the flag n,
        // in the fixed 20-byte entry form.
        offsets.forEach { out.append("${it.toString().padStart(10, '0')} 00000 n \n") }
        // startxref gives the byte offset where the xref keyword begins, so a reader can locate
        // the table from the end of the file.
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().encodeToByteArray()
    }

    /**
     * runCatching turns any failure in bitmap creation, drawing or encoding into null for the
     * caller.
     */
    private fun picture(): ByteArray? = runCatching {
        val image = ImageBitmap(PICTURE_W, PICTURE_H)
        val canvas = Canvas(image)
        val paint = Paint()
        paint.rect(canvas, 0f, 0f, PICTURE_W.toFloat(), PICTURE_H.toFloat(), 0xFF8E8E99, 0f)
        paint.rect(canvas, 0f, 0f, 300f, PICTURE_H.toFloat(), 0xFF9C9CA7, 0f)
        // Six list rows sit 80 px apart, starting at y = 60, so the last row starts at 460. Each
        // row has a 52 px square with radius 26, which draws a circle, plus two rounded bars.
        repeat(6) { row ->
            val y = 60f + row * 80f
            val hue = listOf(0xFFE06A97, 0xFFE8A825, 0xFF6250D6, 0xFF2BBE88, 0xFF4A93EA, 0xFFEE7A45)[row]
            paint.rect(canvas, 24f, y, 52f, 52f, hue, 26f)
            paint.rect(canvas, 92f, y + 10f, 170f, 16f, 0xFFB9B9C3, 8f)
            paint.rect(canvas, 92f, y + 34f, 120f, 12f, 0xFFADADB7, 6f)
        }
        // The right-hand panel holds a round badge, five white rows stepping down 56 px from y =
        // 240, and a bottom bar at y = 510.
        paint.rect(canvas, 330f, 40f, 420f, 520f, 0xFFF4F4F8, 28f)
        paint.rect(canvas, 470f, 70f, 140f, 140f, 0xFFDDE7FA, 70f)
        repeat(5) { row -> paint.rect(canvas, 360f, 240f + row * 56f, 360f, 44f, 0xFFFFFFFF, 12f) }
        paint.rect(canvas, 360f, 510f, 360f, 36f, 0xFF6250D6, 18f)
        encodeJpeg(image, 85)
    }.getOrNull()

    /**
     * Takes width and height rather than a right and bottom edge, and uses the same radius on both
     * axes. Color(Long) reads argb as 0xAARRGGBB. Every call in this file passes radius
     * explicitly.
     */
    private fun Paint.rect(canvas: Canvas, x: Float, y: Float, width: Float, height: Float, argb: Long, radius: Float = 18f) {
        color = Color(argb)
        canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, this)
    }

    private const val PICTURE_W = 960
    private const val PICTURE_H = 600
}
