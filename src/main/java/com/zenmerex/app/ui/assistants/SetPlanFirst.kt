package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

/** Переключает «сначала план» для сессии ассистента. */
internal suspend fun setPlanFirst(client: HappierClient, sessionId: String, on: Boolean) {
    // The flag is passed straight through; false switches plan-first off.
    client.setPlanFirst(sessionId, on)
}
