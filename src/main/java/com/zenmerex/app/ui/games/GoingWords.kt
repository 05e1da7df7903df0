/*
 * Holds the title, who and status texts, a face drawn at a given Dp size, and a ChipTone.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal class GoingWords(
    val title: String,
    val who: String,
    val face: @Composable (Dp) -> Unit,
    val status: String,
    val tone: ChipTone,
)
