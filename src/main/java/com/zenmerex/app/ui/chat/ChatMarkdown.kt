/*
 * Renders a chat answer's Markdown in Compose. The content is first split into images, block
 * formulas and text parts, and each text part is drawn by the library's Markdown composable. A
 * custom annotator puts inline formulas in place of their placeholder characters and highlights
 * found search words. Fenced and indented code is drawn by CopyableCode from source that
 * codeSource rebuilds from parser tokens. Tables are drawn by ChatTable, which lays out cells with
 * tableRows and tableColumnWidths. LocalMarkdownPartStart gives each formula-free text part its
 * offset in the original content.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.search.SearchWords
import com.zenmerex.app.core.text.MarkdownImages
import com.zenmerex.app.core.text.MarkdownMath
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.sideways
import com.zenmerex.app.ui.emoji.EmojiCatalogCache
import com.zenmerex.app.ui.emoji.EmojiFamily
import com.zenmerex.app.ui.emoji.rememberEmojiText
import com.mikepenz.markdown.annotator.annotatorSettings
import com.mikepenz.markdown.annotator.buildMarkdownAnnotatedString
import com.mikepenz.markdown.compose.LocalMarkdownColors
import com.mikepenz.markdown.compose.LocalMarkdownDimens
import com.mikepenz.markdown.compose.LocalMarkdownInlineContent
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.components.MarkdownComponents
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.material.MarkdownBasicText
import com.mikepenz.markdown.compose.extendedspans.ExtendedSpans
import com.mikepenz.markdown.compose.extendedspans.RoundedCornerSpanPainter
import com.mikepenz.markdown.compose.extendedspans.drawBehind
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.DefaultMarkdownTypography
import com.mikepenz.markdown.model.MarkdownAnnotator
import com.mikepenz.markdown.model.MarkdownColors
import com.mikepenz.markdown.model.MarkdownDimens
import com.mikepenz.markdown.model.MarkdownExtendedSpans
import com.mikepenz.markdown.model.MarkdownPadding
import com.mikepenz.markdown.model.MarkdownTypography
import com.mikepenz.markdown.model.markdownAnnotator
import com.mikepenz.markdown.model.markdownAnnotatorConfig
import com.mikepenz.markdown.model.markdownDimens
import com.mikepenz.markdown.model.markdownExtendedSpans
import com.mikepenz.markdown.model.markdownInlineContent
import com.mikepenz.markdown.model.markdownPadding
import com.mikepenz.markdown.model.rememberMarkdownState
import com.mikepenz.markdown.utils.getUnescapedTextInNode
import kotlinx.coroutines.delay
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.findChildOfType
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMElementTypes
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.flavours.gfm.GFMTokenTypes
import org.intellij.markdown.parser.MarkdownParser

/** Начало текущего Markdown-блока в исходном тексте ответа; null — неизвестно. */
val LocalMarkdownPartStart: ProvidableCompositionLocal<Int?> = compositionLocalOf { null }

/** Минимальная комфортная ширина столбца таблицы. */
internal val TableColumnMin = 96.dp

/**
 * Рисует Markdown ответа. Картинки и блочные формулы выносятся отдельными частями,
 * остальной текст рисуется как Markdown.
 */
@Composable
fun ChatMarkdown(
    content: String,
    colors: MarkdownColors,
    typography: MarkdownTypography = markdownTypography(),
    modifier: Modifier = Modifier.fillMaxSize(),
    components: MarkdownComponents? = null,
    padding: MarkdownPadding? = null,
    dimens: MarkdownDimens? = null,
) {
    // Сначала отделяем картинки, затем в текстовых частях — блочные формулы.
    val parts =
        remember(content) {
            // Images are split out first and only text parts are then split for block formulas, so
            // image parts pass through unchanged as single-element lists.
            MarkdownImages.split(content).flatMap { part ->
                if (part is MarkdownImages.Part.Text) MarkdownMath.split(part.markdown) else listOf(part)
            }
        }
    // Где в исходнике начинается каждый текстовый блок без формул.
    val partStarts =
        remember(content, parts) {
            // searchFrom moves past each match, so a text part that repeats earlier text maps to
            // its own later occurrence rather than the first one.
            var searchFrom = 0
            parts.map { part ->
                val marked = (part as? MarkdownMath.Part.Text)?.takeIf { it.marked.formulas.isEmpty() }?.marked ?: return@map null
                // When the part is not found verbatim, indexOf returns -1 and the part gets null;
                // searchFrom is not advanced, so later parts are still searched from the last
                // match.
                content.indexOf(marked.markdown, searchFrom).takeIf { it >= 0 }?.also {
                    searchFrom = it + marked.markdown.length
                }
            }
        }
    // A null components argument falls back to the shared chat components with custom code blocks
    // and tables.
    val chatComponents = components ?: ChatMarkdownComponents
    // A single text part is drawn without a Column, and the caller's modifier goes straight to the
    // block; partStarts.first() cannot fail because parts has exactly one element here.
    val document = parts.singleOrNull() as? MarkdownMath.Part.Text
    if (document != null) {
        CompositionLocalProvider(LocalMarkdownPartStart provides partStarts.first()) {
            MarkdownBlock(document.marked, colors, typography, modifier, chatComponents, padding, dimens)
        }
        // Returning here keeps the Column path below for mixed content only.
        return
    }
    // With several parts the caller's modifier goes to the Column, and each text part fills its
    // width instead.
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        parts.forEachIndexed { index, part ->
            when (part) {
                is MarkdownMath.Part.Text -> {
                    CompositionLocalProvider(LocalMarkdownPartStart provides partStarts[index]) {
                        MarkdownBlock(part.marked, colors, typography, Modifier.fillMaxWidth(), chatComponents, padding, dimens)
                    }
                }
                is MarkdownMath.Part.Block -> {
                    // Block formulas get the paragraph and code styles plus the Markdown colors,
                    // not the caller's components.
                    MathBlock(part.formula, typography.paragraph, typography.code, colors)
                }
                is MarkdownImages.Part.Image -> InlineImage(part)
            }
        }
    }
}

/** Компоненты чата с заменой отдельных элементов; null оставляет компонент из ChatMarkdownComponents. */
fun chatMarkdownComponents(
    checkbox: (@Composable (MarkdownComponentModel) -> Unit)? = null,
    unorderedList: (@Composable (MarkdownComponentModel) -> Unit)? = null,
    paragraph: (@Composable (MarkdownComponentModel) -> Unit)? = null,
    blockQuote: (@Composable (MarkdownComponentModel) -> Unit)? = null,
): MarkdownComponents =
    markdownComponents(
        codeFence = ChatMarkdownComponents.codeFence,
        codeBlock = ChatMarkdownComponents.codeBlock,
        blockQuote = blockQuote ?: ChatMarkdownComponents.blockQuote,
        paragraph = paragraph ?: ChatMarkdownComponents.paragraph,
        unorderedList = unorderedList ?: ChatMarkdownComponents.unorderedList,
        table = ChatMarkdownComponents.table,
        checkbox = checkbox ?: ChatMarkdownComponents.checkbox,
    )

/**
 * Formula-free text goes straight to MarkdownDocument; text with inline formulas is measured
 * first, so each formula can be laid out against the width the block actually gets.
 */
@Composable
private fun MarkdownBlock(
    marked: MarkdownMath.Marked,
    colors: MarkdownColors,
    typography: MarkdownTypography,
    modifier: Modifier,
    components: MarkdownComponents,
    padding: MarkdownPadding?,
    dimens: MarkdownDimens?,
) {
    if (marked.formulas.isEmpty()) {
        MarkdownDocument(
            marked = marked,
            content = MathContent.none,
            colors = colors,
            typography = typography,
            modifier = modifier,
            components = components,
            padding = padding,
            dimens = dimens,
        )
        return
    }

    // Строчные формулы отрисовываются под доступную ширину блока.
    BoxWithConstraints(modifier) {
        // The math content is remembered from the formulas, the paragraph-based font size, the
        // text color and the bounded max width in pixels, and gets null when the width is
        // unbounded.
        val math =
            rememberMathContent(
                marked.formulas,
                mathFontSize(typography.paragraph, false),
                colors.text,
                if (constraints.hasBoundedWidth) constraints.maxWidth.toFloat() else null,
            )
        // The typography may lose its fixed line heights here when a formula is taller than one
        // line.
        MarkdownDocument(
            marked = marked,
            content = math,
            colors = colors,
            typography = typographyFor(math, typography),
            modifier = Modifier.fillMaxWidth(),
            components = components,
            padding = padding,
            dimens = dimens,
        )
    }
}

/**
 * Если строчная формула выше межстрочного интервала абзаца, убирает фиксированную
 * высоту строк, чтобы формула не обрезалась.
 */
@Composable
private fun typographyFor(
    content: MathContent,
    typography: MarkdownTypography,
): MarkdownTypography {
    // The check only works for sp line heights: a line height in em or Unspecified is returned as
    // is, since it cannot be compared with a placeholder height in sp.
    val lineHeight = typography.paragraph.lineHeight
    if (!lineHeight.isSp) return typography

    // Example: with a 24.sp paragraph line height, a formula placeholder 30.sp tall sets this to
    // true, while one 20.sp tall leaves the typography unchanged.
    val needsTallLine =
        content.inline.values.any { inline ->
            inline.placeholder.height.isSp && inline.placeholder.height.value > lineHeight.value
        }
    if (!needsTallLine) return typography

    // The rebuilt typography is cached per input typography; headings, code, inline code and links
    // keep their styles, and only body, quote, list and table text lose their line height.
    return remember(typography) {
        // An Unspecified line height lets each line grow to fit its tallest inline content instead
        // of clipping it.
        fun TextStyle.naturalLines() = copy(lineHeight = TextUnit.Unspecified)
        DefaultMarkdownTypography(
            h1 = typography.h1,
            h2 = typography.h2,
            h3 = typography.h3,
            h4 = typography.h4,
            h5 = typography.h5,
            h6 = typography.h6,
            text = typography.text.naturalLines(),
            code = typography.code,
            inlineCode = typography.inlineCode,
            quote = typography.quote.naturalLines(),
            paragraph = typography.paragraph.naturalLines(),
            ordered = typography.ordered.naturalLines(),
            bullet = typography.bullet.naturalLines(),
            list = typography.list.naturalLines(),
            textLink = typography.textLink,
            table = typography.table.naturalLines(),
        )
    }
}

@Composable
private fun MarkdownDocument(
    marked: MarkdownMath.Marked,
    content: MathContent,
    colors: MarkdownColors,
    typography: MarkdownTypography,
    modifier: Modifier,
    components: MarkdownComponents,
    padding: MarkdownPadding?,
    dimens: MarkdownDimens?,
) {
    // The state is keyed on marked.markdown, the text with placeholder characters in place of
    // inline formulas.
    val state = rememberMarkdownState(marked.markdown, retainState = true)
    // Failed inline formulas are shown with this span: the inline-code text style plus the
    // inline-code background color.
    val inlineCode = remember(colors, typography) { typography.inlineCode.copy(background = colors.inlineCodeBackground).toSpanStyle() }
    val found = LocalFoundWords.current
    val highlight = highlightStyle()
    // The shared annotator is reused when there is nothing to replace or highlight; otherwise a
    // new one is remembered for the current formulas, failures, styles and search terms.
    val annotator =
        if (marked.formulas.isEmpty() && found == null) {
            ChatMarkdownAnnotator
        } else {
            remember(marked, content, inlineCode, found, highlight) {
                chatMarkdownAnnotator(marked.formulas, content.failed, inlineCode, found, highlight)
            }
        }
    // Смена шрифта эмодзи, их каталога, формул или найденных слов пересоздаёт документ целиком.
    key(EmojiFamily, EmojiCatalogCache.value, content, found) {
        // Both spans and inline content are created inside the key, so they are rebuilt together
        // with the document.
        val codeSpans = inlineCodeSpans()
        // The inline content is keyed by the mathId ids that the annotator appends for formulas
        // that did not fail.
        val inlineContent = markdownInlineContent(content.inline)
        Markdown(
            markdownState = state,
            colors = colors,
            typography = typography,
            modifier = modifier,
            padding = padding ?: markdownPadding(),
            dimens = dimens ?: markdownDimens(),
            annotator = annotator,
            extendedSpans = codeSpans,
            inlineContent = inlineContent,
            components = components,
        )
    }
}

/** Скруглённая плашка под инлайн `код`. */
@Composable
private fun inlineCodeSpans(): MarkdownExtendedSpans =
    markdownExtendedSpans {
        // The painter is remembered, so the same span instance survives recomposition of one
        // document.
        remember { ExtendedSpans(inlineCodePainter()) }
    }

/**
 * The corner radius and padding are in sp, so the code background scales with the font; table
 * cells use this same painter.
 */
fun inlineCodePainter(): RoundedCornerSpanPainter =
    RoundedCornerSpanPainter(
        cornerRadius = 5.sp,
        padding =
            RoundedCornerSpanPainter.TextPaddingValues(
                horizontal = 3.sp,
                vertical = 1.sp,
            ),
    )

// Кодовые блоки и таблицы рисуются своими компонентами, остальное — библиотечными.
val ChatMarkdownComponents: MarkdownComponents =
    markdownComponents(
        codeFence = {
            CopyableCode(
                codeSource(it.content, it.node).orEmpty(),
                it.node.findChildOfType(MarkdownTokenTypes.FENCE_LANG)?.getTextInNode(it.content)?.toString(),
                it.typography.code,
            )
        },
        codeBlock = { CopyableCode(codeSource(it.content, it.node).orEmpty(), null, it.typography.code) },
        table = { ChatTable(it.content, it.node, it.typography.table) },
    )

// Аннотатор без формул и без поиска: только правка одиночной тильды.
private val ChatMarkdownAnnotator: MarkdownAnnotator = chatMarkdownAnnotator(emptyMap(), emptySet(), SpanStyle())

/**
 * The annotator returns true when it appended a node itself and false to let the library render
 * it; tildes are checked first, then formula placeholders, then plain text for search
 * highlighting.
 */
private fun chatMarkdownAnnotator(
    formulas: Map<Char, MarkdownMath.Formula>,
    failed: Set<Char>,
    code: SpanStyle,
    found: List<SearchWords.Term>? = null,
    mark: SpanStyle = SpanStyle(),
): MarkdownAnnotator =
    markdownAnnotator(markdownAnnotatorConfig(true)) { content, child ->
        fun words(text: String) {
            // Every plain stretch of text goes through here, so highlighting also applies to the
            // text between formulas.
            if (found == null) appendWords(text) else appendFound(text, found, mark)
        }

        // Одиночная тильда вне зачёркивания — обычный текст.
        if (child.type == GFMTokenTypes.TILDE && child.parent?.type != GFMElementTypes.STRIKETHROUGH) {
            // The tilde is copied as raw source text, so a lone "~" outside strikethrough stays
            // visible instead of being treated as markup.
            append(child.getTextInNode(content).toString())
            return@markdownAnnotator true
        }
        // Формулы стоят в тексте символами-заглушками — ключами таблицы formulas.
        if (formulas.isNotEmpty() && child.type == MarkdownTokenTypes.TEXT) {
            // Placeholders are looked up in the raw node text, while output is built from the
            // unescaped text, so escape backslashes do not reach the screen.
            val text = child.getTextInNode(content)
            if (text.any { it in formulas }) {
                val unescaped = child.getUnescapedTextInNode(content)
                // plainStart is where the pending plain text begins and index is the position of
                // the current character; example: for "a X b" with placeholder X, "a " is written
                // at index 2, then the formula, then " b" after the loop.
                var plainStart = 0
                var index = 0
                for (current in unescaped) {
                    val start = index++
                    val formula = formulas[current] ?: continue
                    words(unescaped.substring(plainStart, start))
                    // Failed formulas are written as their source in the inline-code style; the
                    // try/finally pops the style even if append throws, so the style stack stays
                    // balanced.
                    if (current in failed) {
                        // Формулу не удалось отрисовать — показываем исходник стилем кода.
                        val preIndex = this.pushStyle(code)
                        try {
                            append(formula.source)
                        } finally {
                            this.pop(preIndex)
                        }
                    } else {
                        // The id matches a key of the inline content map, and formula.source is
                        // the alternate text that the inline content replaces.
                        appendInlineContent(mathId(current), formula.source)
                    }
                    plainStart = start + 1
                }
                // Writes the text after the last placeholder, or an empty string when a
                // placeholder ends the node.
                words(unescaped.substring(plainStart))
                return@markdownAnnotator true
            }
        }
        // Без формул — только подсветка найденных слов.
        if (found != null && child.type == MarkdownTokenTypes.TEXT) {
            // With no placeholders in the node but a search active, the whole unescaped text is
            // written with highlights.
            words(child.getUnescapedTextInNode(content))
            return@markdownAnnotator true
        }
        // Returning false leaves every other node type to the library's default annotation.
        false
    }

private fun AnnotatedString.Builder.appendWords(text: String) {
    append(text)
}

private fun AnnotatedString.Builder.appendFound(
    text: String,
    found: List<SearchWords.Term>,
    mark: SpanStyle,
) {
    // start is the builder length before the append, so search ranges, which are relative to text,
    // are shifted to builder positions.
    val start = length
    appendWords(text)
    for (range in SearchWords.marks(text, found)) {
        // Ranges outside the text are skipped; range.last is inclusive, so the end is last + 1.
        // Example: length 10 and range 4..6 style positions 14 to 17.
        if (range.first < 0 || range.last >= text.length) continue
        addStyle(mark, start + range.first, start + range.last + 1)
    }
}

/**
 * Draws one code block as a rounded box, with a header row (language label and copy button) above
 * the code text.
 */
@Composable
fun CopyableCode(
    code: String,
    language: String?,
    style: TextStyle,
) {
    val colors = LocalMarkdownColors.current
    val clipboard = LocalClipboardManager.current
    // Галочка после копирования держится 1.5 с.
    var copied by remember { mutableStateOf(false) }
    // The effect restarts only when copied changes, so a second click while the check is shown
    // does not extend the 1.5 s.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1500)
            copied = false
        }
    }
    // The label and the icon share one text color at 60% opacity.
    val labelColor = colors.text.copy(alpha = 0.6f)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(LocalMarkdownDimens.current.codeBackgroundCornerSize))
                .background(colors.codeBackground),
    ) {
        // Шапка с языком и кнопкой копирования.
        DisableSelection {
            // The header has a fixed 44 dp height and a faint tint of the text color, and is kept
            // out of text selection.
            Row(
                modifier = Modifier.fillMaxWidth().height(44.dp).background(colors.text.copy(alpha = 0.05f)).padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null language gives an empty label; weight(1f) keeps the copy button at the
                // end of the row.
                AppText(
                    text = language?.trim().orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = labelColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = style.copy(fontSize = 12.sp, lineHeight = 16.sp),
                )
                // The whole code string is copied, not a selection, and the icon then switches to
                // a check mark.
                IconButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(code))
                        copied = true
                    },
                    modifier = Modifier.size(44.dp),
                ) {
                    // Both the icon and its accessibility description follow the copied state.
                    Icon(
                        imageVector = if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy,
                        contentDescription = if (copied) "Скопировано" else "Скопировать",
                        modifier = Modifier.size(18.dp),
                        tint = labelColor,
                    )
                }
            }
        }
        // Лигатуры в коде отключены.
        AppText(
            text = code,
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 10.dp),
            color = colors.text,
            style =
                style.copy(
                    fontFeatureSettings = "liga 0, calt 0",
                    lineBreak = LineBreak.Simple,
                ),
        )
    }
}

/** Исходный текст кодового блока без ограждений и отступа; null, если узел не кодовый блок. */
fun codeSource(
    content: String,
    node: ASTNode,
): String? {
    // Returns null for nodes that are not code, and for code nodes with any child token outside
    // the allowed set; in that case the components above show empty code.
    var children = node.children
    val fenced = node.type == MarkdownElementTypes.CODE_FENCE
    if (!fenced && node.type != MarkdownElementTypes.CODE_BLOCK) return null
    val allowed =
        setOf(
            MarkdownTokenTypes.CODE_FENCE_START,
            MarkdownTokenTypes.FENCE_LANG,
            MarkdownTokenTypes.EOL,
            MarkdownTokenTypes.CODE_FENCE_CONTENT,
            MarkdownTokenTypes.CODE_FENCE_END,
            MarkdownTokenTypes.WHITE_SPACE,
            MarkdownTokenTypes.CODE_LINE,
        )
    if (!node.children.all { it.type in allowed }) return null
    // In a fence, everything up to the first EOL is the opening fence and its language; with no
    // EOL the fence has no code lines and the result is "".
    if (fenced) {
        // Код идёт после первой строки ограждения и до закрывающего ограждения.
        val firstEol = children.indexOfFirst { it.type == MarkdownTokenTypes.EOL }
        if (firstEol < 0) return ""
        // The closing fence counts only after the first EOL; an unclosed fence runs to the last
        // child.
        val end = children.indexOfLast { it.type == MarkdownTokenTypes.CODE_FENCE_END }.takeIf { it > firstEol }
        children = children.subList(firstEol + 1, end ?: children.size)
    }
    // The opening fence's indent, in columns, is the amount removed from each content line;
    // indented code blocks always lose 4 columns.
    val fenceStart = node.children.firstOrNull { it.type == MarkdownTokenTypes.CODE_FENCE_START }
    // The indent is the width of the spaces and tabs that start at the fence-start token's offset;
    // a code block without that token uses 0.
    val indent = if (fenceStart != null) indentColumns(content, fenceStart.startOffset) else 0
    val builder = StringBuilder()
    for (child in children) {
        when (child.type) {
            // Line ends are copied verbatim, so CRLF input keeps CRLF.
            MarkdownTokenTypes.EOL -> builder.append(child.getTextInNode(content))
            MarkdownTokenTypes.CODE_FENCE_CONTENT -> builder.append(dropIndent(content, child.startOffset, child.endOffset, indent))
            MarkdownTokenTypes.CODE_LINE -> builder.append(dropIndent(content, child.startOffset, child.endOffset, 4))
            else -> Unit
        }
    }
    // Перевод строки перед закрывающим ограждением в код не входит.
    if (fenced && node.children.any { it.type == MarkdownTokenTypes.CODE_FENCE_END }) {
        // Only one line end is removed, and CRLF counts as one; example: "a\r\n\r\n" becomes
        // "a\r\n".
        if (builder.endsWith("\r\n")) {
            builder.setLength(builder.length - 2)
        } else if (builder.endsWith('\n') || builder.endsWith('\r')) {
            builder.setLength(builder.length - 1)
        }
    }
    return builder.toString()
}

/** Колонка позиции в строке; табуляция — до следующей кратной 4. */
private fun columnAt(
    content: String,
    offset: Int,
): Int {
    // Columns are counted from the character after the previous '\n'; on the first line
    // lastIndexOf gives -1, so counting starts at 0.
    var column = 0
    for (i in content.lastIndexOf('\n', offset - 1) + 1 until offset) {
        // A tab moves to the next multiple of 4: from column 1 or 3 to 4, from 4 to 8; example: in
        // "a\tb" the "b" is at column 4.
        column = if (content[i] == '\t') (column / 4 + 1) * 4 else column + 1
    }
    return column
}

/**
 * The width is a difference of columns, so a tab's share depends on where the run starts: a tab
 * after two characters adds 2 columns, not 4.
 */
private fun indentColumns(
    content: String,
    offset: Int,
): Int {
    // end stops at the first character that is not a space or tab, or at the end of the content.
    var end = offset
    while (end < content.length && (content[end] == ' ' || content[end] == '\t')) end++
    return columnAt(content, end) - columnAt(content, offset)
}

/** Текст [start, end) без отступа шириной до columns колонок. */
fun dropIndent(
    content: String,
    start: Int,
    end: Int,
    columns: Int,
): String {
    // The target is counted from the real starting column, so tabs are expanded the same way the
    // indent was measured.
    var column = columnAt(content, start)
    val target = column + columns
    var index = start
    // Stops early at the first non-blank character, so a line with less indent loses only what it
    // has.
    while (index < end && column < target) {
        when (content[index]) {
            '\t' -> {
                // Example: starting at column 0 with columns 2, "\tfoo" jumps to column 4, past
                // the target 2, and the result is "  foo" with the extra 2 columns as spaces.
                column = (column / 4 + 1) * 4
                // Табуляция перешагнула отступ — остаток добиваем пробелами.
                if (column > target) return " ".repeat(column - target) + content.substring(index + 1, end)
            }
            ' ' -> column++
            else -> break
        }
        // A space or a tab that lands within the target is consumed here.
        index++
    }
    // When the loop runs out of indent or reaches end, everything from index on is kept unchanged.
    return content.substring(index, end)
}

/** Исходники всех кодовых блоков Markdown-текста. */
fun codeBlocks(md: String): List<String> {
    // Blocks are collected in document order; code nested in lists or quotes is found because
    // recursion goes into every node except code nodes themselves.
    val blocks = ArrayList<String>()

    fun walk(node: ASTNode) {
        if (node.type == MarkdownElementTypes.CODE_FENCE || node.type == MarkdownElementTypes.CODE_BLOCK) {
            // Code nodes that codeSource rejects are skipped, not added as empty strings.
            codeSource(md, node)?.let { blocks.add(it) }
        } else {
            for (child in node.children) walk(child)
        }
    }

    // The text is parsed with the GitHub-flavoured grammar, the same node types that codeSource
    // expects.
    walk(MarkdownParser(GFMFlavourDescriptor()).buildMarkdownTreeFromString(md))
    return blocks
}

/** Строки таблицы с обрезанными ячейками, дополненные пустыми ячейками до самой длинной. */
fun tableRows(
    content: String,
    node: ASTNode,
    cell: (ASTNode, Boolean) -> AnnotatedString,
): List<List<AnnotatedString>> {
    // Only header and body rows become rows, so other table children such as the separator line
    // are dropped.
    val rows =
        node.children.mapNotNull { row ->
            val header = row.type == GFMElementTypes.HEADER
            if (header || row.type == GFMElementTypes.ROW) {
                // Each cell is built by the caller's callback, told whether it is a header cell,
                // then trimmed.
                row.children.filter { it.type == GFMTokenTypes.CELL }.map { cell(it, header).trimmed() }
            } else {
                null
            }
        }
    // Example: a 3-cell header and a 2-cell row give 3 columns, and the row gets one empty cell; a
    // table with no rows gives 0 columns.
    val columns = rows.maxOfOrNull { it.size } ?: 0
    return rows.map { row -> row + List(columns - row.size) { AnnotatedString("") } }
}

private fun AnnotatedString.trimmed(): AnnotatedString {
    // An all-blank cell becomes an empty string; otherwise subSequence keeps the styles inside the
    // trimmed range.
    val start = text.indexOfFirst { !it.isWhitespace() }
    if (start < 0) return AnnotatedString("")
    val end = text.indexOfLast { !it.isWhitespace() } + 1
    return subSequence(start, end)
}

/**
 * Ширины столбцов: по самому длинному содержимому, если влезает; иначе каждому столбцу
 * комфортный минимум, а остаток делится пропорционально недостающей ширине.
 */
fun tableColumnWidths(
    longest: IntArray,
    shortest: IntArray,
    available: Int,
    comfortable: Int,
    cap: Int,
): IntArray {
    // Example: longest [300, 100], shortest [50, 40], comfortable 96, cap 1000 and available 300
    // give natural [300, 100]; their sum of 400 does not fit.
    val natural = IntArray(longest.size) { minOf(longest[it], cap) }
    // Each floor is the comfortable width or the widest unbreakable content, whichever is larger,
    // but never above the natural width; in the example, floor is [96, 96].
    val floor = IntArray(longest.size) { minOf(natural[it], maxOf(minOf(shortest[it], cap), comfortable)) }
    if (natural.sum() <= available) return natural
    // When even the floors do not fit, the floors are returned and the columns sum to more than
    // available.
    if (floor.sum() > available) return floor
    val spare = available - floor.sum()
    var growth = 0L
    // growth is summed as Long, and since floor never exceeds natural every term is zero or more;
    // in the example growth = 204 + 4 = 208.
    for (i in natural.indices) growth += (natural[i] - floor[i]).toLong()
    return IntArray(natural.size) {
        // The spare 108 is shared by each column's shortfall: 96 + 108*204/208 = 201 and 96 +
        // 108*4/208 = 98; integer division can leave a few pixels unused.
        floor[it] + if (growth > 0L) (spare.toLong() * (natural[it] - floor[it]) / growth).toInt() else 0
    }
}

@Composable
internal fun ChatTable(
    content: String,
    node: ASTNode,
    style: TextStyle,
) {
    // The library's annotator settings build each cell's styled text from its parser node.
    val settings = annotatorSettings()
    val headerStyle = style.copy(fontWeight = FontWeight.Bold)
    // Rows are remembered per content, node and style; header cells use the bold copy of the table
    // style.
    val rows =
        remember(content, node, style) {
            tableRows(content, node) { cell, header ->
                content.buildMarkdownAnnotatedString(cell, if (header) headerStyle else style, settings)
            }
        }
    // Nothing is drawn for a table with no header or body rows.
    if (rows.isEmpty()) return
    // Every row was padded to the same size, so the first row's size is the column count.
    val columns = rows.first().size
    val colors = LocalMarkdownColors.current
    val lineColor = MaterialTheme.colorScheme.outlineVariant
    BoxWithConstraints(Modifier.padding(vertical = 4.dp)) {
        // The available width is both the budget and the per-column cap in tableColumnWidths; the
        // layout can be wider than it, inside the box with the scroll state.
        val maxWidth = constraints.maxWidth
        val scroll = rememberScrollState()
        Box(
            Modifier
                .clip(RoundedCornerShape(LocalMarkdownDimens.current.tableCornerSize))
                .background(colors.tableBackground)
                .sideways(scroll, false),
        ) {
            Layout(
                content = {
                    rows.forEachIndexed { rowIndex, row ->
                        val first = rowIndex == 0
                        // The last row draws no line, so the rounded box edge is not doubled.
                        val last = rowIndex == rows.lastIndex
                        for (cell in row) {
                            Box(
                                Modifier
                                    .drawBehind {
                                        // Черта под строкой; под заголовком — толще и ярче.
                                        if (!last) {
                                            // The header gets a 1 dp line in full outline color,
                                            // and other rows 0.5 dp at 60% opacity; y is moved up
                                            // by half the stroke, so the line stays inside the
                                            // cell.
                                            val stroke = (if (first) 1.dp else 0.5.dp).toPx()
                                            val color = if (first) lineColor else lineColor.copy(alpha = 0.6f)
                                            val y = size.height - stroke / 2f
                                            drawLine(color, Offset(0f, y), Offset(size.width, y), stroke)
                                        }
                                    }.padding(horizontal = 10.dp, vertical = 7.dp),
                            ) {
                                // Each cell has its own span painter, because the spans must track
                                // that cell's own text layout.
                                val spans = remember { ExtendedSpans(inlineCodePainter()) }
                                val emojiText = rememberEmojiText(cell)
                                // The span-extended text is remembered per emoji text, and
                                // onTextLayout feeds the layout back to the spans drawn in
                                // drawBehind.
                                val text = remember(emojiText) { spans.extend(emojiText) }
                                MarkdownBasicText(
                                    text = text,
                                    style = if (first) headerStyle else style,
                                    modifier = Modifier.drawBehind(spans),
                                    color = colors.text,
                                    inlineContent = LocalMarkdownInlineContent.current.inlineContent,
                                    onTextLayout = remember { { layout: TextLayoutResult -> spans.onTextLayout(layout) } },
                                )
                            }
                        }
                    }
                },
                measurePolicy =
                    remember(columns, maxWidth, rows) {
                        // The policy is rebuilt only when the column count, width or rows change.
                        object : MeasurePolicy {
                            override fun MeasureScope.measure(
                                measurables: List<Measurable>,
                                constraints: Constraints,
                            ): MeasureResult {
                                // A zero size for an empty table avoids chunked(0), which would
                                // throw.
                                if (columns == 0 || measurables.isEmpty()) return layout(0, 0) {}
                                // Cells are emitted row by row, one Box each, so chunking by the
                                // column count gets the rows back.
                                val cells = measurables.chunked(columns)
                                // longest is each column's widest single-line content; shortest is
                                // its widest minimum intrinsic width, roughly the longest word.
                                val longest =
                                    IntArray(columns) { column ->
                                        cells.maxOf { it.getOrNull(column)?.maxIntrinsicWidth(Constraints.Infinity) ?: 0 }
                                    }
                                val shortest =
                                    IntArray(columns) { column ->
                                        cells.maxOf { it.getOrNull(column)?.minIntrinsicWidth(Constraints.Infinity) ?: 0 }
                                    }
                                // TableColumnMin is turned into pixels as the comfortable minimum;
                                // maxWidth is passed as both available width and cap.
                                val widths = tableColumnWidths(longest, shortest, maxWidth, TableColumnMin.roundToPx(), maxWidth)
                                val placeables =
                                    cells.map { row ->
                                        val height = row.withIndex().maxOf { (column, cell) -> cell.maxIntrinsicHeight(widths[column]) }
                                        row.mapIndexed { column, cell -> cell.measure(Constraints.fixed(widths[column], height)) }
                                    }
                                // The layout size is the sum of column widths and row heights,
                                // regardless of the incoming constraints.
                                return layout(widths.sum(), placeables.sumOf { row -> row.maxOf { it.height } }) {
                                    var y = 0
                                    for (row in placeables) {
                                        var x = 0
                                        // Cells are placed left to right at cumulative column
                                        // widths, and each row starts below the previous row's
                                        // tallest cell.
                                        row.forEachIndexed { column, placeable ->
                                            placeable.place(x, y)
                                            x += widths[column]
                                        }
                                        y += row.maxOf { it.height }
                                    }
                                }
                            }
                        }
                    },
            )
        }
    }
}
