/*
 * Holds one message-menu entry: its label, icon, enabled flag, optional hint line and click
 * handler.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.ui.graphics.vector.ImageVector

class MessageAction(
    val label: String,
    val icon: ImageVector,
    val enabled: Boolean,
    val hint: String?, // shown under the label
    val onClick: () -> Unit,
    val danger: Boolean = false,
) {
    /**
     * Builds an enabled action with no hint, and danger left false.
     */
    constructor(label: String, icon: ImageVector, onClick: () -> Unit) : this(label, icon, true, null, onClick)
}
