package com.zenmerex.app.ui.people

/**
 * Content of the message shown when recognition runs into trouble.
 */
class RecognitionTrouble(
    val failed: Boolean,
    val title: String,
    val text: String,
    /** Label of the action button. */
    val action: String,
    /** Optional skip action; null when not offered. */
    val skip: (() -> Unit)?,
)
