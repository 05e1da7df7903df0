/*
 * Immutable value pairing an account string with a string-to-string sessions map.
 */
package com.zenmerex.app.ui.chat

private data class ResolvedRecipients(
    val account: String,
    val sessions: Map<String, String>,
)
