package com.zenmerex.app.core.text

import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.entities.EntityConverter
import org.intellij.markdown.parser.MarkdownParser

/**
 * Finds the web links in plain text and Markdown and decides what
 * tapping a link may do.
 */
object SafeLinks {
    /**
     * The http and https addresses in `markdown`: those written out as
     * plain text outside drawn links, then the destinations of drawn
     * links, each only once.
     */
    fun webLinks(markdown: String): List<String> {
        val links = scanLinks(markdown)
        // Only text outside links is scanned, so a link's own text is not also read as a plain
        // address.
        val written = plainLinks(RichCopy.drawnWords(links.outsideLinks))
            .map { it.url } +
            links.destinations
        // Addresses written out come first; distinct keeps the first of repeats.
        return written.filter { scheme(it) in WEB }.distinct()
    }

    /** The lower-cased scheme of `url`, or null if it has none. */
    fun scheme(url: String): String? =
        SCHEME.find(url.trim())?.groupValues?.get(1)?.lowercase()

    /**
     * What tapping `url` may do.
     *
     * A web link opens only when it is not among the `disguised` links
     * and its address stands written out in `visible`; otherwise it is
     * asked about.
     */
    fun decide(
        url: String,
        visible: String,
        disguised: Set<String> = emptySet(),
    ): Action = when (scheme(url)) {
        // Text without a scheme, such as a relative path, is never opened.
        null -> Action.Refuse
        "http", "https" -> if (normalized(url) in disguised || !shown(url, visible)) {
            Action.Ask
        } else {
            Action.Open
        }
        "mailto", "tel" -> Action.Ask
        // The app's own link schemes.
        "zenmerex-file", "zenmerex-movie" -> Action.Open
        else -> Action.Refuse
    }

    /**
     * The destinations in `markdown` of inline links whose text differs
     * from them, and of every link definition.
     */
    fun disguised(markdown: String): Set<String> = scanLinks(markdown).disguised

    /**
     * Parses `markdown` and collects the text outside every link, the
     * link destinations and the disguised destinations.
     */
    private fun scanLinks(markdown: String): Links {
        val root = MarkdownParser(GFMFlavourDescriptor())
            .buildMarkdownTreeFromString(markdown)
        val disguised = HashSet<String>()
        val written = LinkedHashSet<String>()
        val definitions = LinkedHashMap<String, String>()
        val references = mutableListOf<String>()
        // A copy of the Markdown, with the same length and offsets as the parsed tree, in which
        // links get blanked.
        val outside = markdown.toCharArray()
        walk(markdown, disguised, written, outside, definitions, references, root)
        // References resolve only after the whole tree is walked, so a label defined below its use
        // still counts; unknown labels are dropped.
        references.forEach { label -> definitions[label]?.let(written::add) }
        return Links(outside.concatToString(), written, disguised)
    }

    /** Fill a node's characters with spaces, keeping its place and line breaks. */
    private fun mask(content: CharArray, node: ASTNode) {
        // The node offsets index the Markdown, and `content` has the same length, so every index
        // is in range.
        for (i in node.startOffset until node.endOffset) {
            if (content[i] != '\n' && content[i] != '\r') content[i] = ' '
        }
    }

    /** A link label without brackets, lower-cased, its whitespace collapsed. */
    private fun label(markdown: String, node: ASTNode): String =
        node.getTextInNode(markdown).toString()
            .removePrefix("[")
            .removeSuffix("]")
            .trim()
            .lowercase()
            .split(Regex("\\s+"))
            .joinToString(" ")

    private data class Links(
        /** The Markdown with every link blanked out. */
        val outsideLinks: String,
        /** The destinations of inline links and of resolved reference links. */
        val destinations: Set<String>,
        /** The disguised destinations. */
        val disguised: Set<String>,
    )

    /** `url` trimmed, with HTML entities and escapes resolved. */
    fun normalized(url: String): String =
        EntityConverter.replaceEntities(
            url.trim(),
            true,
            true,
        )
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&amp;", "&")

    /** A single web address written out in some text. */
    data class PlainLink(val start: Int, val text: String) {
        /** The address behind the words, scheme filled in if only `www.` was written. */
        val url: String
            get() = if (text.startsWith("www.", ignoreCase = true)) "https://$text" else text
    }

    /**
     * Whether `url` stands on its own in `visible`, optionally followed
     * by punctuation.
     */
    private fun shown(url: String, visible: String): Boolean {
        val written = buildList {
            add(url)
            // Also accept the address without its scheme when it starts with `www.`.
            val bare = url.substringAfter("://")
            if (bare.startsWith("www.", ignoreCase = true)) add(bare)
        }
        return written.any { address ->
            Regex(
                """(?<![^\s(«"'])${Regex.escape(address)}(?=$|[\s)»"']|[.,!?:;](?:$|[\s)»"']))""",
            ).containsMatchIn(visible)
        }
    }

    /** What the app does with a tapped link. */
    enum class Action {
        /** Open without asking. */
        Open,

        /** Ask before opening. */
        Ask,

        /** Never open. */
        Refuse,
    }

    private val WEB = listOf("http", "https")

    /** A scheme: a letter, then letters, digits, `+`, `.` or `-`, then `:`. */
    private val SCHEME = Regex("""^([A-Za-z][A-Za-z0-9+.-]*):""")

    /** An http(s) or `www.` address not preceded by a letter, digit or underscore. */
    private val plainLink = Regex(
        """(?i)(?<![\p{L}\p{N}_])(?:https?://|www\.)[^\s<>«»"]+""",
    )

    /** The web addresses written out in `text`, trailing punctuation dropped. */
    fun plainLinks(text: String): List<PlainLink> =
        plainLink.findAll(text).map { found ->
            PlainLink(
                start = found.range.first,
                text = found.value.trimEnd('.', ',', '!', '?', ':', ';', ')', '»', '"', '\''),
            )
        }.toList()

    /**
     * Collects the link destinations, disguised destinations, label
     * definitions and reference labels below `node`, blanking each link
     * in `outside`.
     */
    private fun walk(
        markdown: String,
        disguised: HashSet<String>,
        written: LinkedHashSet<String>,
        outside: CharArray,
        definitions: MutableMap<String, String>,
        references: MutableList<String>,
        node: ASTNode,
    ) {
        val linked = node.type == MarkdownElementTypes.INLINE_LINK
        val referenced = node.type == MarkdownElementTypes.FULL_REFERENCE_LINK ||
            node.type == MarkdownElementTypes.SHORT_REFERENCE_LINK
        if (node.type == MarkdownElementTypes.LINK_DEFINITION) {
            // Only the first definition of a label counts.
            val target = node.children.firstOrNull {
                it.type == MarkdownElementTypes.LINK_DESTINATION
            }?.let { it.getTextInNode(markdown).toString().trim().removePrefix("<").removeSuffix(">") }
                ?.let { normalized(it) }
            if (target != null) {
                // A definition's destination is never shown next to the text that uses it, so it
                // always counts as disguised.
                disguised.add(target)
                node.children.firstOrNull { it.type == MarkdownElementTypes.LINK_LABEL }
                    ?.let { label(markdown, it) }
                    ?.let { definitions.getOrPut(it) { target } }
            }
            // Masked even without a destination, so a definition's label or title never counts as
            // written text.
            mask(outside, node)
            // Children are not walked, so nothing inside is collected twice.
            return
        }
        if (linked) {
            // Link text is normalized like destinations so entity forms compare equal; missing
            // text becomes "", which differs from any destination.
            val text = node.children
                .firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT }
                ?.let { it.getTextInNode(markdown).toString().removePrefix("[").removeSuffix("]") }
                ?.let { normalized(it) }
                ?: ""
            val target = node.children
                .firstOrNull { it.type == MarkdownElementTypes.LINK_DESTINATION }
                ?.let { it.getTextInNode(markdown).toString().trim().removePrefix("<").removeSuffix(">") }
                ?.let(SafeLinks::normalized)
            // A link whose text is its own destination has nothing to disguise.
            if (target != null && text != target) {
                disguised.add(target)
            }
            target?.let(written::add)
            // Blanked so the link's text is not read again as a plain address.
            mask(outside, node)
            return
        }
        if (referenced) {
            // A reference names its label, or its text when the label is
            // missing or blank.
            val name = node.children
                .firstOrNull { it.type == MarkdownElementTypes.LINK_LABEL }
                ?.let { label(markdown, it) }
                ?.takeIf { it.isNotBlank() }
                ?: node.children
                    .firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT }
                    ?.let { label(markdown, it) }
            // A reference with neither label nor text adds nothing.
            name?.let(references::add)
            mask(outside, node)
            return
        }
        node.children.forEach {
            walk(markdown, disguised, written, outside, definitions, references, it)
        }
    }
}
