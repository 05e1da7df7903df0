package com.zenmerex.app.core.voice

/** Listens for what the talk hears. */
private suspend fun Talk.hearTalk() = hear()
