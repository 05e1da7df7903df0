package com.zenmerex.app.ui.chat

import com.hrm.latex.parser.LatexParser

/** Checks whether a TeX source parses with [LatexParser]. */
internal object MathTex {
    /**
     * True when [tex] parses without errors into a non-empty document. Never throws:
     * a parser failure counts as false.
     */
    fun parses(tex: String): Boolean = runCatching {
        val parser = LatexParser()
        val diagnostic = parser.parseWithDiagnostics(tex)
        // A source that parses to an empty document counts as false, even without errors.
        diagnostic.errors.isEmpty() && diagnostic.document.children.isNotEmpty()
    }.getOrDefault(false)
}
