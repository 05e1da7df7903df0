/*
 * Fetches the member's friend card, copies its web link to the clipboard, and stores the outcome
 * in the photo's note as a message paired with a flag.
 */
package com.zenmerex.app.ui.people

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Fetches the member's friend link and copies it to the clipboard. */
private suspend fun copyFriendLink(
    client: HappierClient,
    clipboard: ClipboardManager,
    photo: ProfilePhoto,
) = runCatching { client.friendCard() }
    .onSuccess { card ->
        clipboard.setText(AnnotatedString(card.webLink()))
        // The flag is false on success and true on failure, so the note tells the two outcomes
        // apart.
        photo.note = "Ссылка скопирована — по ней друг добавит вас" to false
    }
    .onFailure { error -> photo.note = ErrorText.of(error, "Ссылка не получилась") to true }
