package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Removes the current photo and reports back via [onRemoved] on success. */
internal suspend fun removeProfilePhoto(
    photo: ProfilePhoto,
    client: HappierClient,
    onRemoved: () -> Unit,
) = runCatching { client.removeAvatar() }
    .onSuccess { onRemoved() }
    .onFailure { error -> photo.note = ErrorText.of(error, "Не получилось") to true }
    .also { photo.busy = false }
