/*
 * Private to this file, so it does not clash with other same-named copies.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.Connectome

private fun HitOpenAction(
    onOpen: (Connectome.Hit) -> Unit,
    hit: Connectome.Hit,
): () -> Unit = { onOpen(hit) }
