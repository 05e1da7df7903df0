package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.RemotePath
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

/** Rewrites the file links and file paths in a reply so they point at files the app knows: an
 *  attachment becomes the indexed `zenmerex-file:` scheme, any other known file its bare name. */
internal object PeopleFileLinks {
  /**
   * Followed by a decimal index: "zenmerex-file:2" gives 2, "zenmerex-file:-1" gives null.
   */
  const val SCHEME = "zenmerex-file:"

  /** One file the model was shown: its name, its local path where it has one, and its attachment
   *  index where it is an attachment. */
  data class File(
    val name: String,
    val path: String?,
    val index: Int?,
  )

  /** The attachment index in a `zenmerex-file:INDEX` url, null for anything that isn't one. */
  fun indexOf(url: String): Int? =
    url
      .takeIf { it.startsWith(SCHEME) }
      ?.removePrefix(SCHEME)
      ?.toIntOrNull()
      ?.takeIf { it >= 0 }

  private val parser = MarkdownParser(GFMFlavourDescriptor())

  /** The text with every inline markdown link that names one of [files] rewritten, then every path
   *  to one of [files] written outside a link replaced by the file's name. Text that cannot be
   *  parsed as markdown is returned unchanged. */
  fun forPerson(
    text: String,
    files: List<File>,
  ): String {
    if (files.isEmpty() || text.isBlank()) return text
    val tree = runCatching { parser.buildMarkdownTreeFromString(text) }.getOrNull() ?: return text
    // Offsets index the original text, so all edits are collected before any is applied.
    val edits = mutableListOf<Triple<Int, Int, String>>()
    fun walk(node: ASTNode) {
      if (node.type == MarkdownElementTypes.INLINE_LINK) linkEdit(text, node, files)?.let(edits::add)
      node.children.forEach(::walk)
    }
    walk(tree)
    // Applied from the end backwards so earlier offsets stay valid.
    var result = edits.sortedByDescending { it.first }.fold(text) { current, (start, end, body) -> current.substring(0, start) + body + current.substring(end) }
    // A full path to a file (one containing a separator), with or without `file://`, becomes its name.
    files.forEach { file ->
      val path = file.path
      // Paths without a separator are skipped here; replacing a bare path would rewrite every
      // matching word in prose.
      if (path != null && (path.contains('/') || path.contains('\\'))) {
        result =
          Regex("(?:file://)?" + Regex.escape(path) + """(?![\p{L}\p{N}_]|\.[\p{L}\p{N}_])""")
            .replace(result, Regex.escapeReplacement(file.name))
      }
    }
    // Any other folder-qualified path ending in a known file name is cut back to the name.
    files.distinctBy { it.name }.forEach { file ->
      result =
        Regex(
          """(?<![^\s\[\]()<>`'"«])(?:file://)?(?:[A-Za-z]:)?(?:[^\s\[\]()<>`'"«»\\/:]*[\\/])+""" +
            Regex.escape(file.name) + """(?![\p{L}\p{N}_]|\.[\p{L}\p{N}_])""",
        ).replace(result, Regex.escapeReplacement(file.name))
    }
    return result
  }

  /** The edit for one inline link whose destination names one of [files]: start offset, end offset
   *  and replacement text. Null for web links, attachment links, fragments, mail links and links
   *  to no known file. */
  private fun linkEdit(
    reply: String,
    link: ASTNode,
    files: List<File>,
  ): Triple<Int, Int, String>? {
    val destination = link.children.firstOrNull { it.type == MarkdownElementTypes.LINK_DESTINATION } ?: return null
    val target =
      reply
        .substring(destination.startOffset, destination.endOffset)
        .trim()
        // `[label](<path with spaces>)` wraps the destination in angle brackets.
        .removePrefix("<")
        .removeSuffix(">")
    if (target.isBlank() || (target.contains("://") && !target.startsWith("file://", ignoreCase = true)) || target.startsWith(SCHEME) ||
      target.startsWith("#") ||
      target.startsWith("mailto:", ignoreCase = true)
    ) {
      return null
    }
    // The path as the media reference parser reads it, when it reads one.
    val embed = MediaRefs.extract("![]($target)").firstOrNull()
    // Falls back to the raw target when MediaRefs reads no path.
    val path = embed ?: target
    val name = RemotePath.name(path)
    // An exact path match wins; otherwise the first file with the same name, ignoring case.
    val file =
      files.firstOrNull { (it.path != null && samePath(it.path, path)) } ?: files.firstOrNull { it.name.equals(name, ignoreCase = true) }
        ?: return null
    // An image's INLINE_LINK sits under IMAGE; its new destination is angle-bracketed so names
    // with spaces still parse.
    val isEmbed = link.parent?.type == MarkdownElementTypes.IMAGE
    // Attachments take the index scheme even inside an image.
    return if (file.index != null) {
      // An attachment: the destination points at its index.
      Triple(destination.startOffset, destination.endOffset, SCHEME + file.index)
    } else if (isEmbed) {
      // An image keeps its markup; only the destination becomes the file name.
      Triple(destination.startOffset, destination.endOffset, "<${file.name}>")
    } else {
      // With no label node the link is left as written.
      val text = link.children.firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT } ?: return null
      // Any other link is replaced by its label, without the brackets.
      Triple(link.startOffset, link.endOffset, reply.substring(text.startOffset, text.endOffset).removePrefix("[").removeSuffix("]"))
    }
  }

  private fun samePath(
    a: String,
    b: String,
  ): Boolean {
    // Slashes unified, a leading "./" dropped, and case folded for Windows paths.
    fun norm(path: String): String {
      val slashed = path.replace('\\', '/').removePrefix("./")
      // Windows detection uses the original path, before backslashes become slashes.
      return if (RemotePath.isWindows(path)) slashed.lowercase() else slashed
    }
    // Example: /srv/docs/a.txt matches docs/a.txt and ~/docs/a.txt, but not /docs/a.txt.
    val na = norm(a)
    val nb = norm(b)
    // Or a relative written path (a leading "~/" dropped) is the tail of the file's path.
    return na == nb || (!nb.startsWith("/") && na.endsWith("/" + nb.removePrefix("~/")))
  }
}
