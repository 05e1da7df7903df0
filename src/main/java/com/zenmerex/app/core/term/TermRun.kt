package com.zenmerex.app.core.term

/**
 * One styled run of text in a terminal row, built by [TermEmulator] from jediterm's text
 * buffer. `fg`/`bg` are ARGB; null = default.
 */
data class TermRun(
    val text: String,
    val fg: Int? = null,
    val bg: Int? = null,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val dim: Boolean = false,
)
