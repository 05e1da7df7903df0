package com.zenmerex.app.ui.files

/** Wording for saving a file to the phone. */
internal object PhoneSaves {
    /** Where that file lands. */
    fun place(image: Boolean, video: Boolean) = when {
        // Image wins when both flags are set; with neither set, the file goes to downloads.
        image -> "Галерея → Pictures/ZenmeRex"
        video -> "Галерея → Movies/ZenmeRex"
        else -> "Загрузки → ZenmeRex"
    }

    fun label(media: Boolean) = if (media) "Сохранить в галерею" else "Сохранить в «Загрузки»"
}
