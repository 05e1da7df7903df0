/*
 * Holds an id, display name and ThemeChoice as one value.
 */
package com.zenmerex.app.ui.theme

/**
 * Equality and hashing cover all three fields together.
 */
data class CustomTheme(
    val id: String,
    val name: String,
    val choice: ThemeChoice,
)
