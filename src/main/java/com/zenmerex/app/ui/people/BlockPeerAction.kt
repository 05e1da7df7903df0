package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/** Blocks the person on the server and leaves the chat; on failure the error is shown on the sheet. */
suspend fun blockPeerAction(client: HappierClient, peer: People.Member, peerName: String, onBack: () -> Unit, onMenu: () -> Unit, sheetUi: PeopleChatSheetUi) {
    // The chat is left only once the block succeeds; if it fails, the user stays in the chat and
    // sees the error.
    runCatching { client.blockPerson(peer.id, peerName) }.onSuccess { peopleChatLeave(onBack, onMenu) }.onFailure {
        sheetUi.setActionError(ErrorText.of(it, "Не получилось"))
    }
}
