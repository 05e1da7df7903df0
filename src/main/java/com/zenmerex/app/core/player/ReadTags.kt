package com.zenmerex.app.core.player

import java.io.File

/** Читает теги аудиофайла. */
internal suspend fun readTags(file: File): AudioTags.Info? =
    AudioTags.of(file)
