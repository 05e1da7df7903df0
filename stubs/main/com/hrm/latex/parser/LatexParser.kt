// Stand-in for the LaTeX library's parser (not served here): a small recursive-descent parser
// for the formulas a chat sends (groups, commands, symbols, fractions, roots, scripts, text,
// \left…\right, environments) into the node types of parser.model. It never throws: what does
// not parse becomes an Error node and an entry in ParseResult.errors.
package com.hrm.latex.parser

import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.parser.model.SourceRange

data class ParseError(val message: String, val position: Int)

data class ParseResult(val document: LatexNode.Document, val errors: List<ParseError>)

class LatexParser {
    fun parse(input: String): LatexNode.Document = parseWithDiagnostics(input).document

    fun parseWithDiagnostics(input: String): ParseResult {
        val reader = Reader(input)
        val rows = reader.rows(setOf())
        // Top-level \\ breaks lines, as in display math: the lines become one centred table.
        val children = if (rows.size == 1 && rows[0].size == 1) (rows[0][0] as LatexNode.Group).children
        else listOf(LatexNode.Environment("gathered", rows).at(0, input.length))
        return ParseResult(LatexNode.Document(children).at(0, input.length), reader.errors)
    }
}

/** Parses with the whole text so far each time more is appended (the document is small). */
class IncrementalLatexParser {
    private val buffer = StringBuilder()

    val currentInput: String get() = buffer.toString()

    var currentDocument: LatexNode.Document = LatexNode.Document(emptyList())
        private set

    fun append(delta: String) {
        buffer.append(delta)
        currentDocument = LatexParser().parse(buffer.toString())
    }

    fun clear() {
        buffer.setLength(0)
        currentDocument = LatexNode.Document(emptyList())
    }
}

private fun <T : LatexNode> T.at(start: Int, end: Int): T = apply { sourceRange = SourceRange(start, end) }

private class Reader(private val s: String) {
    var i = 0
    val errors = mutableListOf<ParseError>()

    private fun fail(message: String, at: Int, text: String): LatexNode {
        errors += ParseError(message, at)
        return LatexNode.Error(text, message).at(at, at + text.length)
    }

    private fun skipSpaces() {
        while (i < s.length && (s[i].isWhitespace() || s[i] == '%')) {
            if (s[i] == '%') while (i < s.length && s[i] != '\n') i++ else i++
        }
    }

    /** The next token if it ends a list: }, &, \\, \end or \right. */
    private fun peekStop(): String? {
        skipSpaces()
        if (i >= s.length) return null
        return when {
            s[i] == '}' || s[i] == '&' -> s[i].toString()
            s.startsWith("\\\\", i) -> "\\\\"
            s.startsWith("\\end", i) && !s.getOrElse(i + 4) { ' ' }.isLetter() -> "\\end"
            s.startsWith("\\right", i) && !s.getOrElse(i + 6) { ' ' }.isLetter() -> "\\right"
            else -> null
        }
    }

    /** Rows (split at \\) of cells (split at &), each cell a Group, up to a token in [stops]. */
    fun rows(stops: Set<String>): List<List<LatexNode>> {
        val rows = mutableListOf<List<LatexNode>>()
        var row = mutableListOf<LatexNode>()
        while (true) {
            val start = i
            row += LatexNode.Group(list(stops + setOf("&", "\\\\"))).at(start, i)
            when (peekStop()) {
                "&" -> i++
                "\\\\" -> { i += 2; rows += row; row = mutableListOf() }
                else -> { rows += row; return rows }
            }
        }
    }

    /** Atoms up to the end of input or a list-ending token; a stray one not in [stops] is an error. */
    fun list(stops: Set<String>): List<LatexNode> {
        val out = mutableListOf<LatexNode>()
        while (true) {
            val stop = peekStop()
            if (i >= s.length || stop in stops) return out
            val start = i
            when {
                stop != null -> { i += stop.length; out += fail("unexpected $stop", start, stop) }
                s[i] == '^' || s[i] == '_' -> script(out)
                else -> atom(out, stops)?.let { out += it.at(start, i) }
            }
        }
    }

    private fun script(out: MutableList<LatexNode>) {
        val start = i
        val sup = s[i++] == '^'
        val base = out.removeLastOrNull() ?: LatexNode.Group(emptyList()).at(start, start)
        val arg = argument() ?: return run { out += base; out += fail("missing script", start, s.substring(start, i)) }
        if (sup && base is LatexNode.Superscript || !sup && (base is LatexNode.Subscript || base is LatexNode.Superscript && base.base is LatexNode.Subscript)) {
            out += base; out += fail("double script", start, s.substring(start, i)); return
        }
        val from = base.sourceRange?.start ?: start
        out += when {
            // x^a_b is laid out as x_b^a: the subscript goes next to the base
            !sup && base is LatexNode.Superscript -> LatexNode.Superscript(LatexNode.Subscript(base.base, arg).at(from, i), base.exponent)
            sup -> LatexNode.Superscript(base, arg)
            else -> LatexNode.Subscript(base, arg)
        }.at(from, i)
    }

    /** A braced group or a single token; null at the end of input or before a list-ending token. */
    private fun argument(): LatexNode? {
        skipSpaces()
        if (i >= s.length || peekStop() != null) return null
        val start = i
        val out = mutableListOf<LatexNode>()
        return (atom(out, setOf()) ?: out.lastOrNull())?.at(start, i)
    }

    /** Raw text of a braced argument, e.g. for \text{…} and \begin{…}. */
    private fun rawArgument(): String? {
        skipSpaces()
        if (i >= s.length || s[i] != '{') return null
        var depth = 0
        val start = i
        while (i < s.length) {
            when (s[i]) {
                '\\' -> i++
                '{' -> depth++
                '}' -> if (--depth == 0) { i++; return s.substring(start + 1, i - 1) }
            }
            i++
        }
        i = start
        return null
    }

    private fun groupChildren(node: LatexNode?): List<LatexNode> = if (node is LatexNode.Group) node.children else listOfNotNull(node)

    private fun atom(out: MutableList<LatexNode>, stops: Set<String>): LatexNode? {
        val start = i
        val c = s[i]
        return when {
            c == '{' -> {
                i++
                val children = list(setOf("}"))
                if (i < s.length && s[i] == '}') { i++; LatexNode.Group(children) } else fail("missing }", start, "{")
            }
            c == '\\' -> command(out, stops)
            c.isDigit() -> { while (i < s.length && (s[i].isDigit() || s[i] == '.' && s.getOrElse(i + 1) { ' ' }.isDigit())) i++; LatexNode.Text(s.substring(start, i)) }
            c == '~' -> { i++; LatexNode.Space(0.33f) }
            c == '\'' -> { i++; LatexNode.Text("′") }
            c == '$' || c == '#' -> { i++; fail("unexpected $c", start, c.toString()) }
            else -> { i += Character.charCount(s.codePointAt(i)); LatexNode.Text(s.substring(start, i)) }
        }
    }

    private fun command(out: MutableList<LatexNode>, stops: Set<String>): LatexNode? {
        val start = i++
        if (i >= s.length) return fail("lone backslash", start, "\\")
        if (s[i].isLetter()) while (i < s.length && s[i].isLetter()) i++ else i++
        val name = s.substring(start + 1, i)
        fun missing() = fail("\\$name needs an argument", start, s.substring(start, i))
        (SYMBOLS[name] ?: DELIMITERS[name]?.takeIf { name.length > 1 })?.let { return LatexNode.Symbol(name, it) }
        SPACES[name]?.let { return LatexNode.Space(it) }
        ACCENTS[name]?.let { return LatexNode.Accent(argument() ?: return missing(), it) }
        SIZES[name]?.let { return LatexNode.FontSize(list(stops), it) }
        return when (name) {
            in FUNCTIONS -> LatexNode.Operator(name)
            "{", "}", "%", "$", "&", "#", "_" -> LatexNode.Text(name)
            "frac", "dfrac", "tfrac", "cfrac", "binom", "dbinom", "tbinom" -> {
                val num = argument() ?: return missing()
                val den = argument() ?: return missing()
                if (name.endsWith("binom")) LatexNode.Delimited("(", ")", listOf(LatexNode.Fraction(num, den, line = false).at(start, i)))
                else LatexNode.Fraction(num, den)
            }
            "sqrt" -> {
                skipSpaces()
                val index = if (i < s.length && s[i] == '[') {
                    val close = s.indexOf(']', i)
                    if (close < 0) return fail("missing ]", i, "[")
                    val inner = Reader(s.substring(i + 1, close))
                    val nodes = inner.list(setOf())
                    errors += inner.errors.map { it.copy(position = it.position + i + 1) }
                    i = close + 1
                    LatexNode.Group(nodes)
                } else null
                LatexNode.Root(argument() ?: return missing(), index)
            }
            "text", "textrm", "textnormal", "mbox", "textsf", "texttt", "textit", "textbf", "operatorname" -> {
                val text = rawArgument() ?: return missing()
                val plain = text.replace(Regex("\\\\(.)"), "$1")
                when (name) {
                    "operatorname" -> LatexNode.Operator(plain)
                    "textbf" -> LatexNode.Style(listOf(LatexNode.TextMode(plain)), "mathbf")
                    "textit" -> LatexNode.Style(listOf(LatexNode.TextMode(plain)), "mathit")
                    else -> LatexNode.TextMode(plain)
                }
            }
            "boxed" -> LatexNode.Group(groupChildren(argument() ?: return missing()))
            "displaystyle", "textstyle", "scriptstyle", "scriptscriptstyle" -> LatexNode.Style(list(stops), name)
            "mathbf", "mathrm", "mathit", "mathsf", "mathtt", "mathcal", "mathbb", "mathfrak", "mathscr", "boldsymbol", "bm" ->
                LatexNode.Style(groupChildren(argument() ?: return missing()), name)
            "mathbin", "mathrel", "mathop", "mathord", "mathopen", "mathclose", "mathpunct", "mathinner" ->
                LatexNode.MathClass(groupChildren(argument() ?: return missing()), name.removePrefix("math"))
            "color" -> LatexNode.Color(list(stops), rawArgument() ?: return missing())
            "textcolor" -> {
                val color = rawArgument() ?: return missing()
                LatexNode.Color(groupChildren(argument() ?: return missing()), color)
            }
            "hspace" -> LatexNode.HSpace(length(rawArgument() ?: return missing()) ?: return fail("bad length", start, s.substring(start, i)))
            "label" -> LatexNode.Label(rawArgument() ?: return missing())
            "ref" -> LatexNode.Ref(rawArgument() ?: return missing())
            "eqref" -> LatexNode.EqRef(rawArgument() ?: return missing())
            "nonumber", "notag", "limits", "nolimits", "big", "Big", "bigg", "Bigg", "bigl", "bigr", "Bigl", "Bigr", "biggl", "biggr", "Biggl", "Biggr", "middle" -> null
            "left" -> {
                val left = delimiter() ?: return fail("\\left needs a delimiter", start, "\\left")
                val content = list(stops + "\\right")
                if (peekStop() != "\\right") return fail("missing \\right", start, "\\left")
                i += 6
                LatexNode.Delimited(left, delimiter() ?: return fail("\\right needs a delimiter", start, "\\right"), content)
            }
            "begin" -> environment(start)
            else -> fail("unknown command \\$name", start, "\\$name")
        }
    }

    private fun delimiter(): String? {
        skipSpaces()
        if (i >= s.length) return null
        if (s[i] == '\\') {
            val start = i++
            if (i < s.length && s[i].isLetter()) while (i < s.length && s[i].isLetter()) i++ else i++
            val name = s.substring(start + 1, i)
            return DELIMITERS[name] ?: SYMBOLS[name] ?: run { i = start; null }
        }
        val c = s[i++]
        return if (c == '.') "" else c.toString()
    }

    private fun environment(start: Int): LatexNode {
        val name = rawArgument() ?: return fail("\\begin needs a name", start, "\\begin")
        if (name == "array" || name == "alignat" || name == "alignat*") rawArgument() // column spec / count
        val sub = name == "subequations"
        val content = if (sub) list(setOf("\\end")) else emptyList()
        val rows = if (sub) emptyList() else rows(setOf("\\end"))
        if (peekStop() != "\\end") return fail("missing \\end{$name}", start, "\\begin{$name}")
        i += 4
        val end = rawArgument()
        if (end != name) return fail("\\begin{$name} ended by \\end{$end}", start, "\\begin{$name}")
        return when (name.removeSuffix("*")) {
            "subequations" -> LatexNode.Subequations(content)
            "align", "aligned", "alignat", "flalign", "split" -> LatexNode.Aligned(name, rows)
            "multline" -> LatexNode.Multline(name, rows)
            "eqnarray" -> LatexNode.Eqnarray(name, rows)
            else -> LatexNode.Environment(name, rows)
        }
    }

    /** A length such as 1em, 2.5pt, 10px or 3mu, in em. */
    private fun length(text: String): Float? {
        val m = Regex("\\s*(-?[0-9.]+)\\s*(em|ex|pt|px|mu|cm|mm)\\s*").matchEntire(text) ?: return null
        val v = m.groupValues[1].toFloatOrNull() ?: return null
        return v * when (m.groupValues[2]) { "ex" -> 0.43f; "pt" -> 0.1f; "px" -> 0.0625f; "mu" -> 1 / 18f; "cm" -> 2.85f; "mm" -> 0.285f; else -> 1f }
    }

    companion object {
        val FUNCTIONS = setOf(
            "sin", "cos", "tan", "cot", "sec", "csc", "arcsin", "arccos", "arctan", "sinh", "cosh", "tanh", "coth",
            "log", "ln", "lg", "exp", "lim", "limsup", "liminf", "max", "min", "sup", "inf", "det", "gcd", "deg",
            "dim", "ker", "hom", "arg", "Pr", "mod", "bmod",
        )
        val SPACES = mapOf(
            "," to 3 / 18f, ":" to 4 / 18f, ">" to 4 / 18f, ";" to 5 / 18f, "!" to -3 / 18f, " " to 0.33f,
            "quad" to 1f, "qquad" to 2f, "enspace" to 0.5f, "thinspace" to 3 / 18f,
        )
        val SIZES = mapOf(
            "tiny" to 0.5f, "scriptsize" to 0.7f, "footnotesize" to 0.8f, "small" to 0.9f, "normalsize" to 1f,
            "large" to 1.2f, "Large" to 1.44f, "LARGE" to 1.73f, "huge" to 2.07f, "Huge" to 2.49f,
        )
        val ACCENTS = mapOf(
            "hat" to "^", "widehat" to "^", "bar" to "¯", "overline" to "‾", "vec" to "→", "overrightarrow" to "→",
            "tilde" to "~", "widetilde" to "~", "dot" to "˙", "ddot" to "¨", "check" to "ˇ", "breve" to "˘", "acute" to "´", "grave" to "`",
        )
        val DELIMITERS = mapOf(
            "{" to "{", "}" to "}", "|" to "‖", "langle" to "⟨", "rangle" to "⟩", "lvert" to "|", "rvert" to "|",
            "lVert" to "‖", "rVert" to "‖", "vert" to "|", "Vert" to "‖", "lfloor" to "⌊", "rfloor" to "⌋",
            "lceil" to "⌈", "rceil" to "⌉", "lbrace" to "{", "rbrace" to "}", "lbrack" to "[", "rbrack" to "]",
        )
        val SYMBOLS: Map<String, String> = mapOf(
            "alpha" to "α", "beta" to "β", "gamma" to "γ", "delta" to "δ", "epsilon" to "ϵ", "varepsilon" to "ε",
            "zeta" to "ζ", "eta" to "η", "theta" to "θ", "vartheta" to "ϑ", "iota" to "ι", "kappa" to "κ",
            "lambda" to "λ", "mu" to "μ", "nu" to "ν", "xi" to "ξ", "pi" to "π", "varpi" to "ϖ", "rho" to "ρ",
            "varrho" to "ϱ", "sigma" to "σ", "varsigma" to "ς", "tau" to "τ", "upsilon" to "υ", "phi" to "ϕ",
            "varphi" to "φ", "chi" to "χ", "psi" to "ψ", "omega" to "ω", "Gamma" to "Γ", "Delta" to "Δ",
            "Theta" to "Θ", "Lambda" to "Λ", "Xi" to "Ξ", "Pi" to "Π", "Sigma" to "Σ", "Upsilon" to "Υ",
            "Phi" to "Φ", "Psi" to "Ψ", "Omega" to "Ω",
            "pm" to "±", "mp" to "∓", "times" to "×", "div" to "÷", "cdot" to "⋅", "ast" to "∗", "star" to "⋆",
            "circ" to "∘", "bullet" to "∙", "cup" to "∪", "cap" to "∩", "wedge" to "∧", "land" to "∧", "vee" to "∨",
            "lor" to "∨", "oplus" to "⊕", "otimes" to "⊗", "setminus" to "∖",
            "leq" to "≤", "le" to "≤", "geq" to "≥", "ge" to "≥", "neq" to "≠", "ne" to "≠", "approx" to "≈",
            "equiv" to "≡", "sim" to "∼", "simeq" to "≃", "cong" to "≅", "propto" to "∝", "in" to "∈",
            "notin" to "∉", "ni" to "∋", "subset" to "⊂", "supset" to "⊃", "subseteq" to "⊆", "supseteq" to "⊇",
            "ll" to "≪", "gg" to "≫", "mid" to "∣", "parallel" to "∥", "perp" to "⊥", "prec" to "≺", "succ" to "≻",
            "to" to "→", "rightarrow" to "→", "leftarrow" to "←", "gets" to "←", "leftrightarrow" to "↔",
            "Rightarrow" to "⇒", "Leftarrow" to "⇐", "Leftrightarrow" to "⇔", "implies" to "⟹", "iff" to "⟺",
            "mapsto" to "↦", "longrightarrow" to "⟶", "uparrow" to "↑", "downarrow" to "↓", "vdash" to "⊢", "models" to "⊨",
            "sum" to "∑", "prod" to "∏", "coprod" to "∐", "int" to "∫", "iint" to "∬", "iiint" to "∭", "oint" to "∮",
            "bigcup" to "⋃", "bigcap" to "⋂", "bigoplus" to "⨁", "bigotimes" to "⨂",
            "infty" to "∞", "partial" to "∂", "nabla" to "∇", "forall" to "∀", "exists" to "∃", "nexists" to "∄",
            "emptyset" to "∅", "varnothing" to "∅", "neg" to "¬", "lnot" to "¬", "angle" to "∠", "triangle" to "△",
            "hbar" to "ℏ", "ell" to "ℓ", "Re" to "ℜ", "Im" to "ℑ", "aleph" to "ℵ", "wp" to "℘", "prime" to "′",
            "ldots" to "…", "dots" to "…", "cdots" to "⋯", "vdots" to "⋮", "ddots" to "⋱", "degree" to "°",
            "langle" to "⟨", "rangle" to "⟩", "lfloor" to "⌊", "rfloor" to "⌋", "lceil" to "⌈", "rceil" to "⌉",
            "|" to "‖", "backslash" to "∖", "checkmark" to "✓", "dagger" to "†",
        )
    }
}
