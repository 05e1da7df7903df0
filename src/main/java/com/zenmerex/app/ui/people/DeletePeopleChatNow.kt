package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Удаляет здешний чат; ошибки не перехватываются. */
suspend fun deletePeopleChatNow(client: HappierClient, info: SessionInfo) {
    // Any failure propagates to the caller, unlike deletePeopleChat.
    client.deletePeopleChat(info.id)
}
