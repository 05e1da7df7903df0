package com.zenmerex.app.ui.people

import androidx.compose.ui.platform.UriHandler

/**
 * Перехватывает `zenmerex-mention:<id>` и открывает карточку упомянутого.
 * Остальные ссылки уходят исходному обработчику.
 */
internal class MentionLinkUriHandler(
    private val ui: PeopleChatUi,
    private val uriHandler: UriHandler,
) : UriHandler {
    override fun openUri(uri: String) {
        // Only this prefix is intercepted. Mention links never reach the wrapped handler, so they
        // open nothing outside the app.
        if (uri.startsWith("zenmerex-mention:")) {
            ui.cardOf = uri.removePrefix("zenmerex-mention:")
            return
        }
        uriHandler.openUri(uri)
    }
}
