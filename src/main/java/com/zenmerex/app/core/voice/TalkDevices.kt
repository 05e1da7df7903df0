package com.zenmerex.app.core.voice

/**
 * Lists the audio input and output devices available for talking.
 */
interface TalkDevices {
    /**
     * Devices are identified by name, the same names inputNote accepts.
     */
    fun inputs(): List<String>
    fun outputs(): List<String>

    /** Optional note about the named input; null by default. */
    fun inputNote(name: String): String? = null

    /** The system's current input, or null when unknown. */
    fun systemInput(): String? = null
}
