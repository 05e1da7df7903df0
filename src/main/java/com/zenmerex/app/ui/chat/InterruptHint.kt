package com.zenmerex.app.ui.chat

/** Passes the hint flag through unchanged. */
internal suspend fun interruptHint(shown: Boolean): Boolean = shown
