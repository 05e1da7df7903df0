package com.zenmerex.app.core.voice

/** Releases the talk. */
private suspend fun Talk.releaseOnStop() = release()
