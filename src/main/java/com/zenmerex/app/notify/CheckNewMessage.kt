package com.zenmerex.app.notify

import com.zenmerex.app.core.sync.HappierClient

/** Asks the client's chat revival whether [sessionId] has a new message since [seq]. */
suspend fun checkNewMessage(client: HappierClient, sessionId: String, seq: Long): Boolean =
    client.chatRevival.hasNewMessage(sessionId, seq)
