/*
 * A lease over an existing file that owns nothing, so closing it changes nothing.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.MediaLease
import java.io.File

/** 直接指向 [file] 的租约：close 为空操作。 */
private class ViewerLease(override val file: File) : MediaLease {
    override fun close() {}
}
