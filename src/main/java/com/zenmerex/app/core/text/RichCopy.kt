/*
 * Converts markdown into plain text, HTML and Compose styled text, all read from a GitHub
 * flavoured markdown syntax tree. Each public entry first passes the source through
 * MarkdownMath.mark and parses only the marked markdown. After rendering, it puts the formulas
 * back, either with restore or with the character substitution in toHtml. Styler walks the tree:
 * blocks dispatches block nodes to list, code, table and inline, and inlineInto recurses through
 * inline nodes, dropping markup tokens and pushing the spans named by a Look. Node text is read by
 * offset from the string a Styler holds, so that string must be the same one that was parsed.
 */
package com.zenmerex.app.core.text

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMElementTypes
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.flavours.gfm.GFMTokenTypes
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.html.entities.EntityConverter
import org.intellij.markdown.parser.MarkdownParser

/**
 * Turns markdown into the forms a copy needs: plain text, HTML and styled text,
 * all from one parse of GitHub flavoured markdown. Code blocks keep their text
 * and lose the rest.
 */
object RichCopy {

    /**
     * A copy as three representations: [plain] text, [html], and [markdown]
     * exactly as written.
     */
    class Clip(val plain: String, val html: String, val markdown: String)

    /**
     * The styles applied to the styled text. Marks with no entry get no style.
     * [cellSeparator] joins table cells and is a tab by default.
     *
     * [heading] names the style for a heading's depth, 1 for `#` and up.
     */
    class Look(
        val bold: SpanStyle? = null,
        val italic: SpanStyle? = null,
        val strikethrough: SpanStyle? = null,
        val code: SpanStyle? = null,
        val link: SpanStyle? = null,
        val heading: ((Int) -> SpanStyle?)? = null,
        val codeBlock: SpanStyle? = null,
        val quote: SpanStyle? = null,
        val tableHeader: SpanStyle? = null,
        val cellSeparator: String = "\t",
    )

    /**
     * One descriptor serves both the parser and the HTML generator, so the tree the generator
     * walks is built with the flavour it expects.
     */
    private val flavour = GFMFlavourDescriptor()

    /** One message as all three representations. */
    fun of(markdown: String) = Clip(
        plain = toPlain(markdown),
        html = toHtml(markdown),
        markdown = markdown,
    )

    /**
     * A new parser is built on every call. Nodes in the returned tree hold offsets into src, so
     * any later getTextInNode call must be given this same string.
     */
    private fun parse(src: String): ASTNode =
        MarkdownParser(flavour).buildMarkdownTreeFromString(src)

    /** The markdown as HTML, with each formula put back in its place. */
    fun toHtml(src: String): String {
        /**
         * The formulas map is looked up by single characters of the output, so each formula is
         * carried through parsing as one character of marked.markdown.
         */
        val marked = MarkdownMath.mark(src)
        /**
         * The generator wraps its output in a body element, and the two removes strip that wrapper
         * only when it matches exactly at each end. The result is an HTML fragment.
         */
        val html = HtmlGenerator(marked.markdown, parse(marked.markdown), flavour, false)
            .generateHtml()
            .removePrefix("<body>").removeSuffix("</body>")
        /**
         * With no formulas there is nothing to substitute, so the character scan is skipped.
         */
        if (marked.formulas.isEmpty()) return html
        // Each character standing for a formula is replaced by the formula's source.
        return buildString {
            // Every output character is checked against the formula map. A match is replaced by
            // that formula's source, and any other character is copied as it is.
            html.forEach { char ->
                val formula = marked.formulas[char]
                if (formula != null) {
                    append(formula.source
                        .replace("&", "")
                        .replace("<", "")
                        .replace(">", ""))
                } else {
                    append(char)
                }
            }
        }
    }

    /** The text with every marker stripped and link text kept. */
    fun toPlain(src: String): String = toStyled(src, Look()).text

    /**
     * The text without list markers, its blocks separated by single line breaks.
     */
    fun plainWords(src: String): String {
        // Both this and drawnWords call mark and restore themselves rather than using withMath,
        // because they build the Styler with non-default switches.
        val marked = MarkdownMath.mark(src)
        val markdown = marked.markdown
        // With listMarkers off, the whole marker is dropped, indent included. So "- a\n  - b"
        // gives "a\nb", and every block starts a new line with no blank line between.
        val text = join(Styler(markdown, Look(), listMarkers = false).blocks(parse(markdown), 0), "\n")
        return marked.restore(text.trimmed()).text
    }

    /**
     * The text without the alt text of images, its blocks separated by blank lines.
     */
    fun drawnWords(src: String): String {
        val marked = MarkdownMath.mark(src)
        val markdown = marked.markdown
        // With pictures off, an image adds no text at all, and blocks are kept apart by a blank
        // line as in toStyled.
        val text = join(Styler(markdown, Look(), pictures = false).blocks(parse(markdown), 0), "\n\n")
        return marked.restore(text.trimmed()).text
    }

    /**
     * The text with [look] applied: each named mark to its span and headings
     * styled by depth.
     */
    fun toStyled(src: String, look: Look): AnnotatedString = withMath(src) {
        // Blocks are joined by a blank line and trimmed before withMath restores the formulas, so
        // the restore works on the final styled text.
        join(Styler(it, look).blocks(parse(it), 0), "\n\n").trimmed()
    }

    /**
     * Marks the source, hands only the marked markdown to block, and restores the formulas in
     * whatever block returns.
     */
    private fun withMath(src: String, block: (String) -> AnnotatedString): AnnotatedString {
        val marked = MarkdownMath.mark(src)
        return marked.restore(block(marked.markdown))
    }

    /**
     * [text] kept verbatim as plain text and markdown, and escaped into the HTML
     * rather than read as markdown.
     */
    fun asWritten(text: String) = Clip(
        plain = text,
        html = buildString {
            append("")
            append(text
                .replace("&", "")
                .replace("<", "")
                .replace(">", "")
                .replace("\"", "&quot;")
                .replace("\n", ""))
            append("")
        },
        markdown = text,
    )

    /**
     * The push comes before the appends and the pop after, so the span covers exactly what block
     * adds. A null style skips both, which keeps pushes and pops balanced.
     */
    private fun styled(builder: AnnotatedString.Builder, style: SpanStyle?, block: () -> Unit) {
        if (style == null) {
            block()
        } else {
            builder.pushStyle(style)
            block()
            builder.pop()
        }
    }

    /**
     * The whole string is wrapped in one span. Empty text is returned unchanged, so no zero-length
     * span is ever added.
     */
    private fun AnnotatedString.styled(style: SpanStyle?): AnnotatedString {
        if (style == null || text.isEmpty()) return this
        val builder = AnnotatedString.Builder()
        builder.pushStyle(style)
        builder.append(this)
        builder.pop()
        return builder.toAnnotatedString()
    }

    /** [parts] run into one, separated by [separator]. */
    private fun join(parts: List<AnnotatedString>, separator: String): AnnotatedString {
        // The separator goes only between parts. No parts give an empty string, and a single part
        // comes back without a separator.
        val builder = AnnotatedString.Builder()
        parts.forEachIndexed { i, part ->
            if (i > 0) builder.append(separator)
            builder.append(part)
        }
        return builder.toAnnotatedString()
    }

    /** Leading and trailing whitespace dropped, the styles kept. */
    private fun AnnotatedString.trimmed(): AnnotatedString {
        // For "  ab \n", first is 2 and the last non-blank index is 3, so subSequence(2, 4) gives
        // "ab". Spans inside that range are kept. All-blank text gives an empty string.
        val first = text.indexOfFirst { !it.isWhitespace() }
        if (first < 0) return AnnotatedString("")
        return subSequence(first, text.indexOfLast { !it.isWhitespace() } + 1)
    }

    /**
     * Built anew for each conversion, with the source whose tree it walks. pictures controls
     * whether image alt text is kept, and listMarkers controls whether list lines get their
     * number, space and indent.
     */
    private class Styler(
        private val src: String,
        private val look: Look,
        private val pictures: Boolean = true,
        private val listMarkers: Boolean = true,
    ) {
        /**
         * Serves both as the set of heading node types matched in blocks and as their depth: ATX
         * depth is the count of `#`, setext `=` is 1 and `-` is 2.
         */
        private val headings = mapOf(
            MarkdownElementTypes.ATX_1 to 1, MarkdownElementTypes.ATX_2 to 2,
            MarkdownElementTypes.ATX_3 to 3, MarkdownElementTypes.ATX_4 to 4,
            MarkdownElementTypes.ATX_5 to 5, MarkdownElementTypes.ATX_6 to 6,
            MarkdownElementTypes.SETEXT_1 to 1, MarkdownElementTypes.SETEXT_2 to 2,
        )

        /**
         * Node types not named below, such as rules or link definitions, add nothing. The file and
         * list-item containers are flattened by recursing with the same indent.
         */
        fun blocks(parent: ASTNode, indent: Int): List<AnnotatedString> {
            val out = mutableListOf<AnnotatedString>()
            parent.children.forEach { node ->
                when (node.type) {
                    // Each paragraph becomes one block, trimmed so the spaces and line ends around
                    // it do not reach the joined text.
                    MarkdownElementTypes.PARAGRAPH -> out += inline(node).trimmed()
                    in headings -> out += inline(node).trimmed().styled(
                        headings[node.type]?.let { look.heading?.invoke(it) },
                    )
                    MarkdownElementTypes.UNORDERED_LIST, MarkdownElementTypes.ORDERED_LIST ->
                        out += list(node, indent)
                    MarkdownElementTypes.CODE_FENCE, MarkdownElementTypes.CODE_BLOCK ->
                        out += code(node)
                    // Each block inside the quote gets the quote span on its own, so a nested
                    // quote carries the span twice.
                    MarkdownElementTypes.BLOCK_QUOTE -> out += blocks(node, indent).map { it.styled(look.quote) }
                    GFMElementTypes.TABLE -> out += table(node)
                    // Raw HTML is kept as its source text, trimmed, without being interpreted.
                    MarkdownElementTypes.HTML_BLOCK ->
                        out += AnnotatedString(node.getTextInNode(src).toString().trim())
                    MarkdownElementTypes.MARKDOWN_FILE, MarkdownElementTypes.LIST_ITEM ->
                        out += blocks(node, indent)
                }
            }
            // Empty blocks are removed so that joining them never puts two separators side by
            // side.
            return out.filter { it.text.isNotEmpty() }
        }

        /**
         * Renders one list as lines joined by line breaks, and recurses for nested lists with two
         * more spaces of indent.
         */
        private fun list(node: ASTNode, indent: Int): AnnotatedString {
            val ordered = node.type == MarkdownElementTypes.ORDERED_LIST
            val lines = mutableListOf<AnnotatedString>()
            // For an ordered item the number token's text, for example "3.", is kept as written.
            // An ordered item without one falls back to "1.", and a bullet becomes an empty marker
            // followed by a space.
            node.children.filter { it.type == MarkdownElementTypes.LIST_ITEM }.forEach { item ->
                val number = item.children.firstOrNull { it.type == MarkdownTokenTypes.LIST_NUMBER }
                    ?.let { it.getTextInNode(src).toString().trim() }
                val pad = " ".repeat(indent)
                // Only the item's first non-empty paragraph or fence gets the marker. Later ones
                // are indented by two spaces after the pad, and children of any other type are
                // skipped.
                var needsMarker = true
                item.children.forEach { child ->
                    val text = when (child.type) {
                        MarkdownElementTypes.PARAGRAPH -> inline(child).trimmed()
                        MarkdownElementTypes.UNORDERED_LIST,
                        MarkdownElementTypes.ORDERED_LIST -> list(child, indent + 2)
                        MarkdownElementTypes.CODE_FENCE -> code(child)
                        else -> return@forEach
                    }
                    // Empty text is skipped before the marker is used, so the marker goes to the
                    // next child that has text.
                    if (text.isEmpty()) return@forEach
                    if (child.type == MarkdownElementTypes.UNORDERED_LIST ||
                        child.type == MarkdownElementTypes.ORDERED_LIST
                    ) {
                        // A nested list's lines already carry their own deeper pad and markers, so
                        // they are added as they are.
                        lines += text
                    } else if (needsMarker) {
                        // With markers on, "2. b" at indent 2 becomes "  2. b", and an unordered
                        // "b" becomes " b". With markers off, the pad is dropped too.
                        val mark = if (listMarkers) pad + (if (ordered) number ?: "1." else "") + " " else ""
                        lines += AnnotatedString(mark) + text
                        needsMarker = false
                    } else {
                        lines += AnnotatedString("$pad  ") + text
                    }
                }
            }
            return join(lines, "\n")
        }

        /**
         * Only code content, code lines and line ends are kept, so the fence marks and language
         * tag never reach the text. The whole body gets the code block style.
         */
        private fun code(n: ASTNode): AnnotatedString {
            val body = n.children
                .filter {
                    it.type == MarkdownTokenTypes.CODE_FENCE_CONTENT ||
                        it.type == MarkdownTokenTypes.CODE_LINE ||
                        it.type == MarkdownTokenTypes.EOL
                }
                .joinToString("") { it.getTextInNode(src) }
                .trim(*charArrayOf())
            return AnnotatedString(body).styled(look.codeBlock)
        }

        /**
         * Header and body rows each become one line, and other children of the table add nothing.
         * A row `| a | b |` with the default separator gives "a\tb", and the header line alone
         * gets the header style.
         */
        private fun table(t: ASTNode): AnnotatedString = join(
            t.children.filter {
                it.type == GFMElementTypes.HEADER || it.type == GFMElementTypes.ROW
            }.map { row ->
                join(
                    row.children.filter { it.type == GFMTokenTypes.CELL }.map { inline(it).trimmed() },
                    look.cellSeparator,
                ).let {
                    if (row.type == GFMElementTypes.HEADER) it.styled(look.tableHeader) else it
                }
            },
            "\n",
        )

        /**
         * Each call starts a fresh builder, outside any code span.
         */
        private fun inline(n: ASTNode): AnnotatedString = buildAnnotatedString {
            inlineInto(n, this, code = false)
        }

        /**
         * The order of the branches matters. Leaves inside a code span are taken literally before
         * any markup check, so an asterisk or bracket in code is never dropped. Once a CODE_SPAN
         * is entered, the code flag passes to every descendant.
         */
        private fun inlineInto(parent: ASTNode, builder: AnnotatedString.Builder, code: Boolean) {
            parent.children.forEach { node ->
                when {
                    // Inside a code span every leaf is literal text; only the backticks go.
                    code && node.children.isEmpty() -> {
                        if (node.type != MarkdownTokenTypes.BACKTICK) {
                            builder.append(node.getTextInNode(src).toString())
                        }
                    }
                    // Markup tokens are dropped where they are marks of the construct around them.
                    node.type in skipTokens && node.children.isEmpty() && isMark(node.type, parent.type) -> Unit
                    // A link keeps only its text, or its label for reference links, styled as a
                    // link. The destination and title are never written.
                    node.type == MarkdownElementTypes.INLINE_LINK ||
                        node.type == MarkdownElementTypes.FULL_REFERENCE_LINK ||
                        node.type == MarkdownElementTypes.SHORT_REFERENCE_LINK -> {
                        // The text but not the address.
                        val text = node.children.firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT }
                            ?: node.children.firstOrNull { it.type == MarkdownElementTypes.LINK_LABEL }
                        text?.let {
                            styled(builder, look.link) { inlineInto(it, builder, code = false) }
                        }
                    }
                    // An image keeps its alt text when pictures are wanted, and nothing otherwise.
                    node.type == MarkdownElementTypes.IMAGE -> if (pictures) {
                        // Alt text is taken only when the image holds an inline link. Any other
                        // image form adds nothing even with pictures on.
                        node.children.firstOrNull { it.type == MarkdownElementTypes.INLINE_LINK }
                            ?.children?.firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT }
                            ?.let { inlineInto(it, builder, code = false) }
                    }
                    // The autolink's own source text is the visible text, styled as a link when a
                    // link style is set.
                    node.type == MarkdownElementTypes.AUTOLINK -> {
                        val text = node.getTextInNode(src).toString().trim(*charArrayOf())
                        if (look.link == null) builder.append(text) else styled(builder, look.link) { builder.append(text) }
                    }
                    // Soft line breaks and hard breaks both become a plain line break, so the text
                    // keeps the source's line structure inside a block.
                    node.type == MarkdownTokenTypes.EOL -> builder.append('\n')
                    node.type == MarkdownTokenTypes.HARD_LINE_BREAK -> builder.append('\n')
                    // Any other leaf is written as text with its character entities decoded.
                    node.children.isEmpty() -> builder.append(characters(node.getTextInNode(src)))
                    else -> {
                        // Strong, emphasis, strikethrough and code spans wrap their children in
                        // the matching style. Other composite nodes are walked through with no
                        // span of their own.
                        val style = spanOf(node.type)
                        if (style == null) inlineInto(
                            node, builder,
                            code = code || node.type == MarkdownElementTypes.CODE_SPAN,
                        ) else styled(
                            builder, style,
                        ) { inlineInto(node, builder, code = code || node.type == MarkdownElementTypes.CODE_SPAN) }
                    }
                }
            }
        }

        /**
         * isMark makes inline punctuation markup only inside the construct it belongs to. An `*`
         * leaf directly in a paragraph is kept, while one inside EMPH or STRONG is dropped. Block
         * markers such as `#` or `>` are dropped wherever they appear as leaves.
         */
        private companion object {
            /** Whether [type] is markup of [parent]; tokens of other kinds always are. */
            fun isMark(type: IElementType, parent: IElementType): Boolean = when (type) {
                MarkdownTokenTypes.EMPH -> parent == MarkdownElementTypes.EMPH || parent == MarkdownElementTypes.STRONG
                GFMTokenTypes.TILDE -> parent == GFMElementTypes.STRIKETHROUGH
                MarkdownTokenTypes.BACKTICK -> parent == MarkdownElementTypes.CODE_SPAN
                MarkdownTokenTypes.LBRACKET, MarkdownTokenTypes.RBRACKET,
                MarkdownTokenTypes.LPAREN, MarkdownTokenTypes.RPAREN,
                MarkdownTokenTypes.EXCLAMATION_MARK,
                MarkdownTokenTypes.LT, MarkdownTokenTypes.GT,
                    -> parent in linkParts
                else -> true
            }

            /** The markup tokens the text drops. */
            val skipTokens = setOf(
                MarkdownTokenTypes.EMPH, MarkdownTokenTypes.BACKTICK, GFMTokenTypes.TILDE,
                MarkdownTokenTypes.LBRACKET, MarkdownTokenTypes.RBRACKET,
                MarkdownTokenTypes.LPAREN, MarkdownTokenTypes.RPAREN,
                MarkdownTokenTypes.EXCLAMATION_MARK,
                MarkdownTokenTypes.ATX_HEADER, MarkdownTokenTypes.SETEXT_1, MarkdownTokenTypes.SETEXT_2,
                MarkdownTokenTypes.BLOCK_QUOTE,
                MarkdownTokenTypes.LIST_BULLET, MarkdownTokenTypes.LIST_NUMBER,
                MarkdownTokenTypes.CODE_FENCE_START, MarkdownTokenTypes.CODE_FENCE_END,
                MarkdownTokenTypes.FENCE_LANG, MarkdownTokenTypes.HORIZONTAL_RULE,
                MarkdownTokenTypes.LT, MarkdownTokenTypes.GT, GFMTokenTypes.TABLE_SEPARATOR,
                GFMTokenTypes.CHECK_BOX,
            )

            /**
             * The link constructs whose brackets, parentheses, exclamation marks and
             * angle brackets are markup.
             */
            val linkParts = setOf(
                MarkdownElementTypes.INLINE_LINK, MarkdownElementTypes.IMAGE,
                MarkdownElementTypes.LINK_TEXT, MarkdownElementTypes.LINK_LABEL,
                MarkdownElementTypes.LINK_DESTINATION, MarkdownElementTypes.LINK_TITLE,
                MarkdownElementTypes.FULL_REFERENCE_LINK, MarkdownElementTypes.SHORT_REFERENCE_LINK,
                MarkdownElementTypes.AUTOLINK, MarkdownElementTypes.LINK_DEFINITION,
            )
        }

        /** Leaf text with its entities decoded. */
        private fun characters(text: CharSequence) = EntityConverter.replaceEntities(text, true, true)
            .replace("", "<").replace("", ">").replace("&quot;", "\"").replace("", "&")

        /**
         * Maps inline constructs to their Look style. A null result means either that the
         * construct has no style or that the Look leaves that style unset.
         */
        private fun spanOf(type: org.intellij.markdown.IElementType) = when (type) {
            MarkdownElementTypes.STRONG -> look.bold
            MarkdownElementTypes.EMPH -> look.italic
            GFMElementTypes.STRIKETHROUGH -> look.strikethrough
            MarkdownElementTypes.CODE_SPAN -> look.code
            else -> null
        }
    }
}
