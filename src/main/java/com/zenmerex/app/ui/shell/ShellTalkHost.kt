package com.zenmerex.app.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.LocalChatRegistry
import com.zenmerex.app.ui.chat.TalkLayer
import com.zenmerex.app.ui.common.LocalTalkHost

/**
 * The shell as the talks' host: it gives [content] the chats' [registry], is the talk host that talks started
 * outside a chat land on (the phone's assistant entry, an answered call), marks its screen parts as that host's
 * (what the assistant is shown), and floats the talk layer over [content].
 */
@Composable
fun ShellTalkHost(registry: ChatRegistry, client: HappierClient, prefs: AppPrefs, content: @Composable () -> Unit) {
    val talkHost = remember(registry) { Any() }
    DisposableEffect(registry, talkHost) {
        registry.talks.defaultHost = talkHost
        TalkHostReset(registry, talkHost)
    }
    CompositionLocalProvider(LocalChatRegistry provides registry, LocalTalkHost provides talkHost) {
        Box {
            content()
            TalkLayer(client, prefs, talkHost)
        }
    }
}
