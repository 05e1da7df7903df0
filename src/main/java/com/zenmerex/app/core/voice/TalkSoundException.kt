/*
 * Exception that carries only a message string.
 */
package com.zenmerex.app.core.voice

class TalkSoundException(message: String) : Exception(message)
