/*
 * Lists the four media categories an attachment can be classified as.
 */
package com.zenmerex.app.core.contracts

enum class AttachmentKind {
    Image,
    Video,
    Audio,
    File,
}
