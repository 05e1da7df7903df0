package com.zenmerex.app.core.player

import java.io.File

/**
 * Открывает [file] в движке нужного вида, для того же трека восстанавливает скорость,
 * позицию и флаг воспроизведения, затем запускает воспроизведение.
 *
 * Возвращает (результат open, теги) либо null, если поколение уже сменилось.
 */
internal suspend fun openEngine(
    gen: Long,
    item: PlayItem,
    engineMaker: () -> PlayerEngine,
    file: File,
    defaultSpeed: Float,
    resumePositionMs: Long,
    alreadyResolved: AudioTags.Info?,
): Pair<Long, AudioTags.Info?>? {
    if (gen != NowPlaying.generation) return null  // устаревший запуск
    if (!item.available()) error("Трек больше недоступен")
    // Переиспользуем движок того же вида, новый создаём только при его отсутствии.
    val engine = NowPlaying.engineOf(item.kind) ?: engineMaker().also {
        // Round tracks get their own engine slot, so switching kinds keeps both engines alive.
        if (item.kind == PlayKind.Round) NowPlaying.roundEngine = it else NowPlaying.engine = it
    }
    val openInfo = engine.open(file, item.kind)

    // Состояние учитывается, только если оно относится к этому же треку.
    val st = NowPlaying._state.value?.takeIf { it.item.id == item.id }

    engine.setSpeed(st?.speed ?: defaultSpeed)
    // The saved position of the same track wins over resumePositionMs; zero skips seeking.
    val positionMs = st?.positionMs ?: resumePositionMs
    if (positionMs > 0L) engine.seekTo(positionMs)
    // With no saved state, playback starts; saved state keeps a paused track paused.
    if (st == null || st.playing) engine.play()

    return openInfo to alreadyResolved
}
