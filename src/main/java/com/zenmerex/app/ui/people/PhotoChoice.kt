package com.zenmerex.app.ui.people

/**
 * Picks a portrait.
 */
class PhotoChoice(
    /** Opens the picker. */
    val open: () -> Unit,
)
