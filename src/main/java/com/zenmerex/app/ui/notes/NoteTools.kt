package com.zenmerex.app.ui.notes

/**
 * Note-editing actions, bundled into one value.
 */
class NoteTools(
    val heading: () -> Unit,
    val bold: () -> Unit,
    val bullet: () -> Unit,
    val task: () -> Unit,
    val picture: () -> Unit,
)
