package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient

/** Uploads bytes as a people file. */
internal suspend fun uploadPeopleBytes(
    client: HappierClient,
    chatId: String,
    mime: String,
    stored: ByteArray,
): PeopleFiles.Uploaded = client.uploadPeopleFile(chatId, stored, mime)
