/*
 * Distinguishes Explicit attachments from Mentioned ones; descriptors default to Explicit.
 */
package com.zenmerex.app.core.contracts

enum class AttachmentProvenance {
    Explicit,
    Mentioned,
}
