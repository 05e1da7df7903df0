package com.zenmerex.app.core.player

/** Repeat mode of the music queue. */
enum class MusicRepeat { Off, One, All }
