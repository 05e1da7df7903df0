/*
 * Pairs inline images with a set of attachment handles, without logic.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.ui.chat.InlineImages

class MessagePictures(val images: InlineImages, val inText: Set<AttachmentHandle>)
