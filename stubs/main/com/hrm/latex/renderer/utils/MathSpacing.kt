// Stand-in for the LaTeX renderer's spacing rules (not served here): TeX's atom classes and the
// space between neighbouring atoms (TeXbook chapter 18 table), in em.
package com.hrm.latex.renderer.utils

import com.hrm.latex.parser.model.LatexNode

enum class AtomType { ORD, OP, BIN, REL, OPEN, CLOSE, PUNCT, INNER }

object MathSpacing {
    private val BIN = setOf("+", "-", "*", "±", "∓", "×", "÷", "⋅", "∗", "⋆", "∘", "∙", "∪", "∩", "∧", "∨", "⊕", "⊗", "∖")
    private val REL = setOf("=", "<", ">", ":", "≤", "≥", "≠", "≈", "≡", "∼", "≃", "≅", "∝", "∈", "∉", "∋", "⊂", "⊃", "⊆", "⊇",
        "≪", "≫", "∣", "∥", "⊥", "≺", "≻", "→", "←", "↔", "⇒", "⇐", "⇔", "⟹", "⟺", "↦", "⟶", "↑", "↓", "⊢", "⊨")
    private val OP = setOf("∑", "∏", "∐", "∫", "∬", "∭", "∮", "⋃", "⋂", "⨁", "⨂")
    private val OPEN = setOf("(", "[", "{", "⟨", "⌊", "⌈")
    private val CLOSE = setOf(")", "]", "}", "⟩", "⌋", "⌉", "!", "?")
    private val PUNCT = setOf(",", ";")

    /** Rows: left atom, columns: right atom (AtomType order). 0 none, 1 thin, 2 medium, 3 thick;
     *  a, b, c: thin, medium, thick but none in script styles. */
    private val TABLE = listOf("01bc000a", "110c000a", "bb00b00b", "cc00c00c", "00000000", "01bc000a", "aa0aaaaa", "a1bca0aa")

    private fun classify(text: String): AtomType = when (text) {
        in BIN -> AtomType.BIN
        in REL -> AtomType.REL
        in OP -> AtomType.OP
        in OPEN -> AtomType.OPEN
        in CLOSE -> AtomType.CLOSE
        in PUNCT -> AtomType.PUNCT
        else -> AtomType.ORD
    }

    fun classifyNode(node: LatexNode): AtomType = when (node) {
        is LatexNode.Text -> classify(node.content)
        is LatexNode.Symbol -> classify(node.unicode)
        is LatexNode.Operator -> AtomType.OP
        is LatexNode.MathClass -> AtomType.entries.firstOrNull { it.name.equals(node.atomClass, true) } ?: AtomType.ORD
        is LatexNode.Fraction, is LatexNode.Delimited -> AtomType.INNER
        is LatexNode.Superscript -> classifyNode(node.base)
        is LatexNode.Subscript -> classifyNode(node.base)
        else -> AtomType.ORD
    }

    /** A binary operator with nothing to bind on its left (start, after an operator, relation,
     *  opening or punctuation) or on its right counts as ordinary: "-x", "a = -b". */
    fun effectiveAtomType(nodes: List<LatexNode>, index: Int): AtomType {
        val type = classifyNode(nodes[index])
        if (type != AtomType.BIN) return type
        val before = (index - 1 downTo 0).firstOrNull { !isSpace(nodes[it]) }?.let { effectiveAtomType(nodes, it) }
        val after = (index + 1 until nodes.size).firstOrNull { !isSpace(nodes[it]) }?.let { classifyNode(nodes[it]) }
        return if (before == null || before in setOf(AtomType.BIN, AtomType.OP, AtomType.REL, AtomType.OPEN, AtomType.PUNCT) ||
            after == null || after in setOf(AtomType.REL, AtomType.CLOSE, AtomType.PUNCT)
        ) AtomType.ORD else AtomType.BIN
    }

    private fun isSpace(node: LatexNode) = node is LatexNode.Space || node is LatexNode.HSpace

    fun spaceBetween(left: AtomType, right: AtomType, isCompact: Boolean): Float =
        when (TABLE[left.ordinal][right.ordinal]) {
            '1' -> 3 / 18f
            '2' -> 4 / 18f
            '3' -> 5 / 18f
            'a' -> if (isCompact) 0f else 3 / 18f
            'b' -> if (isCompact) 0f else 4 / 18f
            'c' -> if (isCompact) 0f else 5 / 18f
            else -> 0f
        }
}
