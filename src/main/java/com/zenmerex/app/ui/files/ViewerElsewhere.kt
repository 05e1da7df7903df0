/*
 * show is passed the caller's composition locals and returns a function.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.CompositionLocalContext

// Opens another viewer elsewhere
interface ViewerElsewhere {
    fun show(open: ViewerOpen, locals: CompositionLocalContext, onClose: () -> Unit): () -> Unit
}
