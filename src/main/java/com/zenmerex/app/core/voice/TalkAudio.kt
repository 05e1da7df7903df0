package com.zenmerex.app.core.voice

/**
 * The audio path used for talking: microphone capture plus the [player] for output.
 */
interface TalkAudio {
    val player: AudioPlayer
    /**
     * Null by default, so an implementation need not list devices.
     */
    val devices: TalkDevices? get() = null

    /** Whether echo cancelling is always wanted; off by default. */
    val echoAlways: Boolean get() = false

    /**
     * Begins capture, passing sample blocks to onSamples; the returned Info reports which effects
     * actually became active, not just what was requested.
     */
    fun start(mode: MicMode, echoCanceller: Boolean, onSamples: (ShortArray) -> Unit): Info

    /** Registers a listener for capture interruptions; the default ignores it. */
    fun onInterrupted(listener: (String) -> Unit) {}

    /** Switches the microphone mode while capture is running. */
    @Throws(MicLostException::class)
    fun setMic(mode: MicMode, echoCanceller: Boolean): Info

    fun stop()

    /** Which audio effects ended up active for the microphone. */
    data class Info(val echoCanceller: Boolean, val noiseSuppressor: Boolean, val voiceGoesOn: Boolean = false, val fell: Boolean = false)

    enum class MicMode(val wire: String) { Clean("clean"), Phone("phone") }
}
