/*
 * Bundles a title, an optional author and a composable that draws its photo.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable

class FoundLook(
    val title: String,
    val author: String?,
    val photo: @Composable () -> Unit,
)
