package com.zenmerex.app.core.player

import com.zenmerex.app.core.contracts.ChatRef
import java.io.File

/** Один проигрываемый файл. */
class PlayItem(
    val id: String,
    val kind: PlayKind,
    val name: String,                       // имя файла
    val title: String? = null,
    val subtitle: String? = null,
    val durationMs: Long = 0,
    val wave: ByteArray? = null,            // waveform для голосовых
    val chat: String? = null,               // чат воспроизведения
    val source: ChatRef? = null,            // ссылка на источник файла
    val at: Long = 0,
    val available: () -> Boolean = { true },
    val cacheKey: String = id,              // стабильный ключ
    val fetch: suspend ((File) -> File) -> File,
)
