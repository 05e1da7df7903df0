package com.zenmerex.app.core.text

import java.net.URLDecoder
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

/**
 * Делит markdown на части: картинка, стоящая отдельным абзацем, — своя часть,
 * остальное — обычный markdown.
 *
 * Разбор — GFM-парсер intellij-markdown.
 */
object MarkdownImages {

    private val parser = MarkdownParser(GFMFlavourDescriptor())

    sealed interface Part {
        data class Text(val markdown: String) : Part
        data class Image(val url: String, val alt: String) : Part
    }

    fun split(markdown: String): List<Part> {
        if (!markdown.contains("![")) return listOf(Part.Text(markdown))

        val tree = runCatching { parser.buildMarkdownTreeFromString(markdown) }.getOrNull()
            ?: return listOf(Part.Text(markdown))
        val images = ArrayList<ASTNode>()
        walk(images, tree)
        if (images.isEmpty()) return listOf(Part.Text(markdown))

        val out = ArrayList<Part>()
        val sb = StringBuilder()
        var from = 0
        for (img in images.sortedBy { it.startOffset }) {
            sb.append(markdown, from, img.startOffset)
            from = img.endOffset

            val link = img.children.firstOrNull { it.type == MarkdownElementTypes.INLINE_LINK }
            val url = link?.let { destination(markdown, it) }
            val alt = link?.let { altOf(markdown, it) }.orEmpty()
            // Отдельный абзац на верхнем уровне — самостоятельная картинка.
            if (url != null && img.standsAlone()) {
                splitFlush(sb, out)
                out += Part.Image(url, alt)
                continue
            }
            // Внутри ссылки картинку не выносим: в текст идёт подпись,
            // а если она пустая — имя файла.
            if (img.insideLink()) {
                sb.append("" + alt.ifBlank { url?.let(::nameOf).orEmpty() })
                continue
            }
            // Встроенная картинка остаётся в тексте: `!` снимаем, `[` заменяем
            // префиксом, пустую подпись заполняем именем файла.
            val shown = markdown.substring(img.startOffset, img.endOffset)
                .removePrefix("!")
                .let { s ->
                    if (s.startsWith("[")) {
                        val rest = s.removePrefix("[")
                        "" + if (rest.startsWith("]")) url?.let(::nameOf).orEmpty() + rest else rest
                    } else s
                }
            sb.append(shown)
        }
        splitFlush(sb.append(markdown, from, markdown.length), into = out)
        return out
    }

    private fun walk(into: ArrayList<ASTNode>, node: ASTNode) {
        if (node.type == MarkdownElementTypes.IMAGE) {
            into += node
            return
        }
        for (child in node.children) walk(into, child)
    }

    /** Сбрасывает накопленный текст в [into] отдельной частью, если он не пустой. */
    private fun splitFlush(sb: StringBuilder, into: ArrayList<Part>) {
        val s = sb.toString().trim(*charArrayOf()).trimEnd()
        // Четыре пробела в начале — блочный код markdown, их не трогаем.
        val text = if (s.takeWhile { it == ' ' }.length >= 4) s else s.trimStart(*charArrayOf())
        if (text.isNotBlank()) into += Part.Text(text)
        sb.setLength(0)
    }

    /** Адреса отдельных картинок, в порядке появления. */
    fun inPlace(markdown: String): List<String> =
        split(markdown).filterIsInstance<Part.Image>().map { it.url }

    /** Имя файла из адреса; если оно пустое — сам адрес. */
    fun nameOf(url: String): String {
        val tail = url.substringBefore('?').substringBefore('#')
            .trimEnd(*charArrayOf()).substringAfterLast('/').substringAfterLast('\\')
        val decoded = runCatching { URLDecoder.decode(tail.replace("+", ""), "UTF-8") }
            .getOrDefault(tail)
        return decoded.ifBlank { url }
    }

    /** Адрес ведёт в сеть (http или https). */
    fun isWeb(url: String): Boolean =
        url.startsWith("https://", true) || url.startsWith("http://", true)

    /** Картинка — единственное содержимое абзаца верхнего уровня. */
    private fun ASTNode.standsAlone(): Boolean =
        parent?.type == MarkdownElementTypes.PARAGRAPH &&
            parent?.parent?.type == MarkdownElementTypes.MARKDOWN_FILE &&
            parent!!.children.all { it.type == MarkdownElementTypes.IMAGE || it.type == MarkdownTokenTypes.WHITE_SPACE || it.type == MarkdownTokenTypes.EOL }

    private fun ASTNode.insideLink(): Boolean {
        var p = parent
        while (p != null) {
            if (p.type == MarkdownElementTypes.INLINE_LINK ||
                p.type == MarkdownElementTypes.LINK_TEXT) return true
            p = p.parent
        }
        return false
    }

    private fun destination(src: String, link: ASTNode): String? =
        link.children.firstOrNull { it.type == MarkdownElementTypes.LINK_DESTINATION }
            ?.let { src.substring(it.startOffset, it.endOffset).trim().removePrefix("<").removeSuffix(">") }
            ?.takeIf { it.isNotBlank() }

    private fun altOf(src: String, link: ASTNode): String =
        link.children.firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT }
            ?.let { src.substring(it.startOffset, it.endOffset).removePrefix("[").removeSuffix("]").trim() }
            .orEmpty()
}
