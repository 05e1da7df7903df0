package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.ui.files.FileTarget

/**
 * Элемент галереи: файл [file] сообщения [messageKey] и цель [target] для получения медиа.
 */
data class PeopleGalleryItem(
    val messageKey: String,
    val file: PeopleFiles.Ref,
    val target: FileTarget,
)
