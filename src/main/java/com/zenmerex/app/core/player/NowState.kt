/*
 * Immutable player snapshot: its getters turn raw position and tags into the progress fraction,
 * title and subtitle shown for the current item.
 */
package com.zenmerex.app.core.player

/** Снимок проигрывателя: текущий трек, состояние, позиция, скорость и теги. */
data class NowState(
    val item: PlayItem,          // играющий файл
    val playing: Boolean,
    val loading: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val speed: Float,
    val tags: AudioTags.Info?,
    val hasPrevious: Boolean,
    val hasNext: Boolean,
    val error: String? = null,
    internal val playbackIdentity: PlaybackIdentity = PlaybackIdentity(item.source, item.cacheKey),
) {
    /**
     * Fraction played, clamped to 0..1: 30000 of 120000 ms gives 0.25, and a zero duration gives
     * 0.
     */
    val progress: Float get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    /**
     * For music, the tag title wins, then the item title, then the file name without its
     * extension.
     */
    val title: String get() = if (item.kind == PlayKind.Music) tags?.title ?: item.title ?: item.name.substringBeforeLast('.')
        else item.title ?: if (item.kind == PlayKind.Round) "Видеосообщение" else "Голосовое"
    val subtitle: String? get() = if (item.kind == PlayKind.Music) tags?.artist ?: item.subtitle else item.subtitle
}
