// Stand-in for the LaTeX library's syntax tree (not served here): the node types that the first
// commit's renderer files read, and the few more that this project's parser stand-in produces.
package com.hrm.latex.parser.model

/** Offsets [start, end) of a node in the source. */
data class SourceRange(val start: Int, val end: Int) {
    val length: Int get() = end - start

    operator fun contains(offset: Int): Boolean = offset >= start && offset < end
}

sealed class LatexNode {
    /** Set by the parser; not part of a node's equality. */
    var sourceRange: SourceRange? = null

    open fun children(): List<LatexNode> = emptyList()

    /** Nodes laid out as a table: rows of cells. */
    sealed interface Table {
        val rows: List<List<LatexNode>>
    }

    data class Document(val children: List<LatexNode>) : LatexNode() {
        override fun children() = children
    }

    data class Group(val children: List<LatexNode>) : LatexNode() {
        override fun children() = children
    }

    /** Letters, digits and single-character operators such as + = ( ). */
    data class Text(val content: String) : LatexNode()

    /** A symbol command, e.g. \alpha -> α. */
    data class Symbol(val symbol: String, val unicode: String) : LatexNode()

    /** An upright operator name: \sin, \lim, \operatorname{…}. */
    data class Operator(val op: String) : LatexNode()

    /** \text{…} and its kin. */
    data class TextMode(val text: String) : LatexNode()

    data class Superscript(val base: LatexNode, val exponent: LatexNode) : LatexNode() {
        override fun children() = listOf(base, exponent)
    }

    data class Subscript(val base: LatexNode, val index: LatexNode) : LatexNode() {
        override fun children() = listOf(base, index)
    }

    /** \frac; [line] false for \binom's bare stack. */
    data class Fraction(val numerator: LatexNode, val denominator: LatexNode, val line: Boolean = true) : LatexNode() {
        override fun children() = listOf(numerator, denominator)
    }

    data class Root(val content: LatexNode, val index: LatexNode?) : LatexNode() {
        override fun children() = listOfNotNull(content, index)
    }

    /** Fixed spaces (\, \quad …), in em. */
    data class Space(val em: Float) : LatexNode()

    /** \hspace{…}, in em. */
    data class HSpace(val em: Float) : LatexNode()

    /** A math style (\displaystyle …) or a font variant (\mathbf …) over [content]. */
    data class Style(val content: List<LatexNode>, val style: String) : LatexNode() {
        override fun children() = content
    }

    /** \mathbin{…} and its kin: [atomClass] is bin, rel, op, ord, open, close, punct or inner. */
    data class MathClass(val content: List<LatexNode>, val atomClass: String) : LatexNode() {
        override fun children() = content
    }

    data class Color(val content: List<LatexNode>, val color: String) : LatexNode() {
        override fun children() = content
    }

    /** \large and its kin: [scale] times the current size. */
    data class FontSize(val content: List<LatexNode>, val scale: Float) : LatexNode() {
        override fun children() = content
    }

    /** \left … \right; an empty delimiter is the invisible one (\left.). */
    data class Delimited(val left: String, val right: String, val content: List<LatexNode>) : LatexNode() {
        override fun children() = content
    }

    /** \hat, \bar, \vec, \overline … : [accent] is the mark drawn above [base]. */
    data class Accent(val base: LatexNode, val accent: String) : LatexNode() {
        override fun children() = listOf(base)
    }

    /** \begin{name} … \end{name}, rows split at \\ and cells at &. */
    data class Environment(val name: String, override val rows: List<List<LatexNode>>) : LatexNode(), Table {
        override fun children() = rows.flatten()
    }

    /** align, aligned, alignat: cells alternately right and left aligned. */
    data class Aligned(val envName: String?, override val rows: List<List<LatexNode>>) : LatexNode(), Table {
        override fun children() = rows.flatten()
    }

    data class Multline(val envName: String?, override val rows: List<List<LatexNode>>) : LatexNode(), Table {
        override fun children() = rows.flatten()
    }

    data class Eqnarray(val envName: String?, override val rows: List<List<LatexNode>>) : LatexNode(), Table {
        override fun children() = rows.flatten()
    }

    data class Subequations(val content: List<LatexNode>) : LatexNode() {
        override fun children() = content
    }

    data class Label(val label: String) : LatexNode()

    data class Ref(val label: String) : LatexNode()

    data class EqRef(val label: String) : LatexNode()

    /** Source that did not parse; drawn in the error colour. */
    data class Error(val text: String, val message: String) : LatexNode()
}
