package com.zenmerex.app.core.voice

/** Plays a silent lead once whenever the sample rate changes (and again after stop),
 *  so small chunks are not each padded with their own silence. */
class SpeechAudioPlayer(private val output: AudioPlayer) : AudioPlayer {
    private var rate: Int? = null

    override fun play(pcm: ShortArray, rate: Int) {
        if (pcm.isEmpty()) return
        // The lead is rate*350/1000 zero samples, e.g. 8400 at 24000 Hz.
        if (this.rate != rate) { output.play(ShortArray((rate * LEAD_MS) / 1_000), rate); this.rate = rate }
        output.play(pcm, rate)
    }
    override fun drain() = output.drain()
    /**
     * Clearing rate makes the next chunk get a fresh lead.
     */
    override fun stop() { rate = null; output.stop() }
    override fun gain(level: Float) = output.gain(level)

    private companion object { const val LEAD_MS = 350 }
}
