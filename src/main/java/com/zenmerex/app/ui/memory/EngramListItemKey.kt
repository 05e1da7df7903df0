/*
 * Turns a key function of index and engram into an index-only key lambda that reads items on each
 * call.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.Connectome

internal fun EngramListItemKey(
    items: List<Connectome.Engram>,
    key: (Int, Connectome.Engram) -> Any,
): (Int) -> Any = { i -> key(i, items[i]) }
