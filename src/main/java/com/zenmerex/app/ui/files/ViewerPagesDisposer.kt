/*
 * Closes each page's lease, then nulls it, so a repeated dispose skips leases that are already
 * closed.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.DisposableEffectResult

/**
 * 关闭查看器时：遍历所有页，关闭其 lease，然后置 null。
 */
private class ViewerPagesDisposer(private val pages: List<ViewerPage>) : DisposableEffectResult {
    override fun dispose() {
        for (vp in pages) {
            vp.lease?.close()
            vp.lease = null
        }
    }
}
