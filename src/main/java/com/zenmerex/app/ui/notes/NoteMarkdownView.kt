/*
 * Renders a note's markdown through the shared chat markdown renderer, replacing its checkbox,
 * bullet, paragraph and quote components and supplying note typography and padding. Pictures in
 * the text are looked up by blob key among the given file refs and drawn by the caller's `picture`
 * composable, made clickable to open them. Link taps go through two `UriHandler` wrappers: note
 * links reach `onOpenNote`, and other links go to the handler current inside `SafeLinkHost`'s
 * content. A checkbox tap reports a character offset in the source text to `onToggle`, so the
 * caller can flip that box.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.NoteMarkdown
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.chat.InlineImages
import com.zenmerex.app.ui.chat.InlinePicture
import com.zenmerex.app.ui.chat.LocalInlineImages
import com.zenmerex.app.ui.chat.LocalMarkdownPartStart
import com.zenmerex.app.ui.chat.SafeLinkHost
import com.zenmerex.app.ui.chat.chatMarkdownColors
import com.zenmerex.app.ui.chat.chatMarkdownComponents
import com.zenmerex.app.ui.chat.chatMarkdownTypography
import com.zenmerex.app.ui.common.AppText
import com.mikepenz.markdown.compose.elements.MarkdownBlockQuote
import com.mikepenz.markdown.compose.elements.MarkdownListItems
import com.mikepenz.markdown.compose.elements.MarkdownParagraph
import com.mikepenz.markdown.compose.elements.listDepth
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.markdownDimens
import com.mikepenz.markdown.model.markdownPadding
import com.mikepenz.markdown.model.MarkdownTypography

import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMTokenTypes

/** Renders a note's markdown with checkboxes, inline pictures and note links. */
@Composable
internal fun NoteMarkdownView(
    text: String,
    files: List<PeopleFiles.Ref>,
    picture: @Composable (PeopleFiles.Ref, Modifier) -> Unit,
    onToggle: ((Int) -> Unit)?,
    onOpenNote: (String) -> Unit,
    onOpenPicture: (PeopleFiles.Ref) -> Unit,
    modifier: Modifier = Modifier,
) {
    // These colors are keys of the `remember` below, so a theme change rebuilds the components
    // that capture them.
    val primary = MaterialTheme.colorScheme.primary
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // Built on every composition, because `noteTypography` reads the current theme.
    val typography = noteTypography()
    // Checkboxes toggle `[ ]`/`[x]` when [onToggle] is given and render
    // inert otherwise, so one `NoteCheckBox` handles both.
    val components = remember(primary, onSurfaceVariant, onToggle != null) {
        // Keyed on whether `onToggle` is present rather than on its identity, so the components
        // are rebuilt only when toggling turns on or off or a color changes.
        chatMarkdownComponents(
            checkbox = { NoteCheckBox(it.content, it.node, onToggle) },
            // Bullet dot placed at the height of the item's first line.
            unorderedList = { item ->
                MarkdownListItems(
                    item.content, item.node, item.listDepth,
                    markerModifier = remember {
                        { _: RowScope -> Modifier.padding(start = 6.dp, end = 10.dp) }
                    },
                ) { _, _, _ ->
                    Box(
                        Modifier
                            .padding(top = 10.dp)
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(primary),
                    )
                }
            },
            // GFM checked items: strike the text through and mute it.
            paragraph = { paragraph ->
                val item = paragraph.node.parent
                    ?.takeIf { it.type == MarkdownElementTypes.LIST_ITEM }
                val box = item?.children?.getOrNull(1)
                    ?.takeIf { it.type == GFMTokenTypes.CHECK_BOX }
                val checked = box?.getTextInNode(paragraph.content)
                    ?.contains("[x]", ignoreCase = true) == true
                MarkdownParagraph(
                    content = paragraph.content,
                    node = paragraph.node,
                    style = if (checked) paragraph.typography.paragraph.copy(
                        color = onSurfaceVariant,
                        textDecoration = TextDecoration.LineThrough,
                    ) else paragraph.typography.paragraph,
                )
            },
            blockQuote = {
                // Quote text takes the theme's variant color.
                MarkdownBlockQuote(
                    it.content, it.node,
                    it.typography.quote.copy(color = onSurfaceVariant),
                )
            },
        )
    }
    // Shadows the list with a map keyed by `blob` for picture lookup; if two refs share a blob,
    // `associateBy` keeps the later one.
    val files = remember(files) { files.associateBy { it.blob } }
    // Tapping a picture opens it full screen; its name is shown as a caption.
    val images = InlineImages(
        webAtOnce = true,
        page = InlineImages.PageLook(
            corner = 16.dp,
            caption = { name ->
                AppText(
                    name,
                    modifier = Modifier.padding(start = 2.dp, top = 6.dp),
                    color = onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            },
        ),
        find = remember(files, picture, onOpenPicture) {
            { url ->
                val ref = NoteMarkdown.blobOf(url)?.let(files::get)
                // Yields null when `blobOf` finds no blob in the URL or no file ref has that blob.
                ref?.let { found ->
                    InlinePicture(found.name, found.width, found.height) { fit ->
                        val open = remember(onOpenPicture, found) { { onOpenPicture(found) } }
                        // The caller's `fit` modifier is kept and extended with the click, and
                        // `open` is remembered per ref so the clickable gets a stable lambda.
                        picture(found, fit.clickable(onClickLabel = "На весь экран",
                            role = Role.Image, onClick = open))
                    }
                }
            }
        },
    )
    // Note links go to [onOpenNote]; everything else to the current handler.
    val openNote = LocalUriHandler.current
    // Keyed only on the handler current outside `SafeLinkHost`, which is the fallback for links
    // that are not notes.
    val resolver = remember(openNote) {
        object : UriHandler {
            override fun openUri(uri: String) {
                // When `noteOf` gives a note key, `onOpenNote` receives it and its `Unit` result
                // stops the elvis; otherwise the outer handler opens the URI.
                NoteMarkdown.noteOf(uri)?.let(onOpenNote) ?: openNote.openUri(uri)
            }
        }
    }
    // The inner handler has to be built inside this content lambda, because only here does
    // `LocalUriHandler` give the handler current within `SafeLinkHost`.
    SafeLinkHost(text) {
        val guard = LocalUriHandler.current
        // Non-note links go to `guard`, and note links go to `resolver`, which checks `noteOf`
        // again and calls `onOpenNote`.
        val handler = remember(guard) {
            object : UriHandler {
                override fun openUri(uri: String) {
                    // Note links bypass the safe-link handler.
                    if (NoteMarkdown.noteOf(uri) != null) resolver.openUri(uri) else guard.openUri(uri)
                }
            }
        }
        // Both locals apply only to this `ChatMarkdown`, so picture lookup and link routing stay
        // inside this view.
        CompositionLocalProvider(
            LocalInlineImages provides images,
            LocalUriHandler provides handler,
        ) {
            // `fillMaxWidth` is added after the caller's modifier, so the markdown always takes
            // the full width allowed.
            ChatMarkdown(
                text,
                chatMarkdownColors(),
                typography,
                modifier.fillMaxWidth(),
                components,
                notePadding(),
            )
        }
    }
}

/** Note body typography, with bold headings scaled off the body style. */
@Composable
fun noteTypography(): MarkdownTypography {
    // Only the code, inline code and link styles come from the chat typography; every other style
    // is built from `body`.
    val base = chatMarkdownTypography(MaterialTheme.colorScheme.primary)
    val body = MaterialTheme.typography.bodyLarge.copy(
        fontSize = NoteText.size,
        lineHeight = NoteText.line,
    )
    // Heading line height is the size plus 6, so `heading(24)` gives 24sp bold text on a 30sp
    // line; h4 to h6 all use 17.
    fun heading(size: Int) = body.copy(
        fontSize = size.sp, fontWeight = FontWeight.Bold, lineHeight = (size + 6).sp,
    )
    return markdownTypography(
        h1 = heading(24),
        h2 = heading(22),
        h3 = heading(19),
        h4 = heading(17),
        h5 = heading(17),
        h6 = heading(17),
        text = body,
        code = base.code,
        inlineCode = base.inlineCode,
        quote = body,
        bullet = body,
        list = body,
        ordered = body,
        paragraph = body,
        textLink = base.textLink,
    )
}

/**
 * Spacing for the note markdown; the quote bar's `Absolute` values are left 1, top 2, right 0,
 * bottom 2 and are not mirrored for right-to-left layouts.
 */
@Composable
private fun notePadding() = markdownPadding(
    block = 6.dp,
    list = 2.dp,
    listItemTop = 2.dp,
    listItemBottom = 2.dp,
    indentList = 24.dp,
    codeBlock = PaddingValues(14.dp),
    blockQuote = PaddingValues(start = 16.dp, end = 4.dp),
    blockQuoteText = PaddingValues(vertical = 2.dp),
    blockQuoteBar = PaddingValues.Absolute(1.dp, 2.dp, 0.dp, 2.dp),
)

/**
 * A markdown checkbox: tapping reports the source offset of its `[`
 * to [onToggle]; it is inert without [onToggle] or a known part start.
 */
@Composable
private fun NoteCheckBox(
    content: String,
    node: ASTNode,
    onToggle: ((Int) -> Unit)?,
) {
    // Same test as the paragraph component: case is ignored, so both `[x]` and `[X]` count as
    // checked.
    val checked = node.getTextInNode(content).contains("[x]", ignoreCase = true)
    val partStart = LocalMarkdownPartStart.current
    val primary = MaterialTheme.colorScheme.primary
    // `partStart` is needed to turn the node's offset within this part into an offset within the
    // whole source; without it, or without `onToggle`, `onClick` stays null.
    val onClick = if (onToggle != null && partStart != null) {
        // Offset of the box's first `[` within the whole markdown source.
        remember(content, node, partStart, onToggle) {
            {
                // If the node text has no `[`, `indexOf` returns -1, which is raised to 0 so the
                // node start is reported instead.
                val local = node.getTextInNode(content).indexOf('[').coerceAtLeast(0)
                // For example, with `partStart` 40, `startOffset` 12 and node text " [x]", local
                // is 1 and the reported offset is 53.
                onToggle(partStart + node.startOffset + local)
            }
        }
    } else {
        null
    }
    // The clip comes before the fill so a checked box is filled with rounded corners; an unchecked
    // box only draws the outline border.
    Box(
        Modifier
            .padding(top = 3.dp, end = 10.dp)
            .size(20.dp)
            .clip(RoundedCornerShape(6.dp))
            .then(
                if (checked) Modifier.background(primary)
                else Modifier.border(1.6.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(6.dp)),
            )
            .then(onClick?.let { Modifier.clickable(role = Role.Checkbox, onClick = it) } ?: Modifier)
            .semantics {
                contentDescription = "Флажок"
                stateDescription = if (checked) "Отмечено" else "Не отмечено"
            },
        contentAlignment = Alignment.Center,
    ) {
        // The check mark has no description of its own; the box's semantics already give its
        // checked state.
        if (checked) {
            Icon(
                Icons.Outlined.Check, contentDescription = null,
                modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}
