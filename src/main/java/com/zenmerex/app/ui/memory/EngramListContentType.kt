/*
 * Maps every index to a null content type, though items[i] still throws for an index outside the
 * list.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.Connectome

internal fun EngramListContentType(
    items: List<Connectome.Engram>,
): (Int) -> Any? = { i -> items[i]; null }
