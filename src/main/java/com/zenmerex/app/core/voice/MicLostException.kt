package com.zenmerex.app.core.voice

/**
 * Thrown when capture loses the microphone.
 */
class MicLostException(message: String) : Exception(message)
