package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Uploads a freshly-made JPEG and marks the photo as updated. */
internal suspend fun replaceProfilePhoto(
    photo: ProfilePhoto,
    client: HappierClient,
    make: suspend () -> ByteArray,
) = runCatching { client.setAvatar(make()) }
    .onSuccess { photo.note = "Фото обновлено" to false }
    .onFailure { error -> photo.note = ErrorText.of(error, "Фото не загрузилось") to true }
    .also { photo.busy = false }
