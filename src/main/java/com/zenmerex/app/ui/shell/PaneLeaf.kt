/*
 * Leaf node of the pane tree, holding a node id and a chat string.
 */
package com.zenmerex.app.ui.shell

data class PaneLeaf(override val id: Int, val chat: String) : PaneNode
