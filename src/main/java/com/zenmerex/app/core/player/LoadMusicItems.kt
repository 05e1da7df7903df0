package com.zenmerex.app.core.player

/** Снимок списка записей источника. */
internal suspend fun loadMusicItems(source: MusicSource): List<PlayItem> = source.snapshot()
