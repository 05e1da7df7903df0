package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Удаляет здешний чат целиком; ошибка уходит в onError вызывающей стороны. */
suspend fun deletePeopleChat(client: HappierClient, info: SessionInfo, onError: (String) -> Unit) {
    // Failures never propagate; the caller learns of them only through onError.
    runCatching { client.deletePeopleChat(info.id) }.onFailure {
        onError(ErrorText.of(it, "Не получилось"))
    }
}
