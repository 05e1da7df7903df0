/*
 * Returns the given edge flag unchanged when invoked.
 */
package com.zenmerex.app.ui.chat

private class OlderPagesTopPassThrough {
	suspend operator fun invoke(edge: Boolean): Boolean = edge
}
