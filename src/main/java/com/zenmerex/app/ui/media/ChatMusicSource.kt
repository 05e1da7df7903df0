package com.zenmerex.app.ui.media

import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.sync.HappierClient

/**
 * Registers a chat music source with [NowPlaying]. A [ChatMusicSource] is only
 * provided for chats that belong to the account of [client].
 */
fun installChatMusicSources(client: HappierClient) {
    // Computed once at install, so later changes to client.creds do not change which chats get a
    // source.
    val myRef = AccountRef.fromCredentials(client.creds)
    NowPlaying.installMusicSources { chatRef ->
        // Chats of other accounts get no source.
        if (chatRef.account != myRef) null else ChatMusicSource(client, chatRef)
    }
}
