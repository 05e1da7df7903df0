package com.zenmerex.app.core.voice

/** Sends the phrases for the talk with the given id. */
private suspend fun Talk.sendPhrasesFor(id: String) = sendPhrases(id)
