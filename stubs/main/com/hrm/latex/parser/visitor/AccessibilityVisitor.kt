// Stand-in for the LaTeX library's accessibility visitor (not served here): reads a parsed
// formula out as plain words for a screen reader ("a over b", "x squared").
package com.hrm.latex.parser.visitor

import com.hrm.latex.parser.model.LatexNode

object AccessibilityVisitor {
    fun describe(node: LatexNode): String = words(node).replace(Regex("\\s+"), " ").trim()

    private fun all(nodes: List<LatexNode>) = nodes.joinToString(" ") { words(it) }

    private fun words(node: LatexNode): String = when (node) {
        is LatexNode.Document -> all(node.children)
        is LatexNode.Group -> all(node.children)
        is LatexNode.Text -> node.content
        is LatexNode.Symbol -> node.symbol
        is LatexNode.Operator -> node.op
        is LatexNode.TextMode -> node.text
        is LatexNode.Fraction -> "${words(node.numerator)} over ${words(node.denominator)}"
        is LatexNode.Root -> (node.index?.let { "root ${words(it)} of " } ?: "square root of ") + words(node.content)
        is LatexNode.Superscript -> words(node.base) + when (val e = words(node.exponent)) {
            "2" -> " squared"
            "3" -> " cubed"
            else -> " to the power $e"
        }
        is LatexNode.Subscript -> "${words(node.base)} sub ${words(node.index)}"
        is LatexNode.Delimited -> "${node.left} ${all(node.content)} ${node.right}"
        is LatexNode.Accent -> "${words(node.base)} ${node.accent}"
        is LatexNode.Table -> node.rows.joinToString(", ") { all(it) }
        is LatexNode.Ref -> node.label
        is LatexNode.EqRef -> node.label
        is LatexNode.Error -> node.text
        else -> all(node.children())
    }
}
