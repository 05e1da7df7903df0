package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * Deletes the people chat on the server, then leaves it. On failure the error is
 * shown on the sheet.
 */
suspend fun deletePeopleChatAction(
    client: HappierClient,
    sessionId: String,
    onBack: () -> Unit,
    onMenu: () -> Unit,
    sheetUi: PeopleChatSheetUi,
) {
    // The chat is left only after the server delete succeeds; on any thrown error the user stays
    // and sees it.
    runCatching { client.deletePeopleChat(sessionId) }.onSuccess { peopleChatLeave(onBack, onMenu) }.onFailure {
        sheetUi.setActionError(ErrorText.of(it, "Не получилось"))
    }
}
