/*
 * Bundles the restart notice, agent update notice and update action shown for a chat.
 */
package com.zenmerex.app.ui.chat

internal class ChatUpkeep(
    val restartReason: String?,
    val agentUpdate: String?,
    val updating: Boolean,
    val update: () -> Unit,
)
