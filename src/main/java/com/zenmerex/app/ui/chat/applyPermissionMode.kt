package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Apply a permission-mode choice to the session. */
suspend fun applyPermissionMode(client: HappierClient, sessionId: String, mode: String) =
    client.setPermissionMode(sessionId, mode)
