package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.Talk

/** Pede ao [Talk] a fala do outro participante indicado. */
suspend fun Talk.talkItsMeOf(other: Int): String? = itsMe(other)
