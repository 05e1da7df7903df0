package com.zenmerex.app.core.voice

/** Keeps the talk with the given id alive. */
private suspend fun Talk.heartbeatFor(id: String) = heartbeat(id)
