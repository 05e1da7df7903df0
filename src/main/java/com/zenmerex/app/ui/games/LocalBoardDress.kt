/*
 * Shares a BoardDress down the composition, defaulting to BoardDress() without a provider.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.compositionLocalOf

val LocalBoardDress = compositionLocalOf { BoardDress() }
