package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/** Images a chat may lay its textual art over: looked up by name through [find].
 *
 *  [page], when set, is the look a lead takes when it becomes the page's illustration. */
class InlineImages(
    val webAtOnce: Boolean,
    val page: PageLook? = null,
    val find: (name: String) -> InlinePicture?,
) {
    /** The look a lead takes when it BECOMES the page's illustration. [caption] draws
     *  its caption line. */
    class PageLook(val corner: Dp, val caption: @Composable (aired: String) -> Unit)
}
