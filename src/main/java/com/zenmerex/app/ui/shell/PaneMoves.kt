package com.zenmerex.app.ui.shell

/** Pane-level and tab-move callbacks. */
internal class PaneMoves(
    val onMove: (Int, Int, DropSide) -> Unit,
    val release: (PaneLeaf) -> () -> Unit,
    val onTornOff: (PaneLeaf, () -> Unit) -> Unit,
    val canTakeTab: (TabDrag.Dragged) -> Boolean,
    val onTab: (TabDrag.Dragged, Int, DropSide) -> Unit,
)
