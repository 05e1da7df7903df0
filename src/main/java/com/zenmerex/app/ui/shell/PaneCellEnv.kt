package com.zenmerex.app.ui.shell

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

/** Environment handed to each pane cell. */
internal class PaneCellEnv(
    val grid: Any,
    val panes: ChatPanes,
    val onFocus: (Int) -> Unit,
    val onDrop: (Int, DropSide, String) -> Unit,
    val onClose: (Int) -> Unit,
    val moves: PaneMoves?,
    val bottomInset: WindowInsets,
    val content: @Composable (PaneLeaf) -> Unit,
)
