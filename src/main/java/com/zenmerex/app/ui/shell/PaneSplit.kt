/*
 * Inner node of the pane tree, holding an orientation flag, child nodes and weights.
 */
package com.zenmerex.app.ui.shell

data class PaneSplit(
    override val id: Int,
    val vertical: Boolean,
    val children: List<PaneNode>,
    val weights: List<Float>,
) : PaneNode
