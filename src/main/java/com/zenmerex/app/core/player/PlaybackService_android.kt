/*
 * Maps each media kind to the Russian status caption for what is playing.
 */
package com.zenmerex.app.core.player

/** Подпись того, что сейчас играет, по виду медиа. */
internal fun playing(kind: PlayKind): String = when (kind) {
    PlayKind.Voice -> "Играет голосовое"
    PlayKind.Round -> "Играет видеосообщение"
    PlayKind.Music -> "Играет музыка"
}
