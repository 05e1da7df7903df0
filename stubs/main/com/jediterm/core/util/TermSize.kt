// Stand-in for JediTerm's core.util.TermSize (not served here): a terminal size in cells.
package com.jediterm.core.util

data class TermSize(val columns: Int, val rows: Int)
