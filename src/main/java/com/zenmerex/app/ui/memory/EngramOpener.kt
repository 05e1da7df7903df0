package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.Connectome

/** Открывает ENGRAM через onOpen и возвращает true. */
internal fun engramOpener(onOpen: (String) -> Unit, e: Connectome.Engram): () -> Boolean =
    { onOpen(e.id); true }
